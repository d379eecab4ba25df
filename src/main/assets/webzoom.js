// Lets the user zoom every page: drops the viewport's zoom limits.
(function () {
  var metas = document.getElementsByName('viewport');
  for (var i = 0; i < metas.length; i++) {
    metas[i].content = 'width=device-width, initial-scale=1.0, user-scalable=yes';
  }
})();
