// Night mode: dark background and light text on the page.
(function () {
  if (document.getElementById('sharkNightMode')) return;
  var style = document.createElement('style');
  style.id = 'sharkNightMode';
  style.textContent = '*{background-color:#202020 !important;color:#a0a0a0 !important;border-color:#404040 !important}' +
    'a{color:#6b8fb3 !important}img,video{opacity:0.8}';
  (document.head || document.documentElement).appendChild(style);
})();
