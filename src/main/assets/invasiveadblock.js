// Removes floating layers that cover the page: fixed elements above the content holding an
// image link or a frame.
(function () {
  var all = document.body ? document.body.getElementsByTagName('*') : [];
  for (var i = all.length - 1; i >= 0; i--) {
    var el = all[i];
    var style = window.getComputedStyle(el);
    if (style.position !== 'fixed' || parseInt(style.zIndex || '0', 10) < 999) continue;
    if (el.querySelector('a img, iframe')) el.parentNode.removeChild(el);
  }
})();
