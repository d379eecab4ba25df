// Inside a video iframe: reports the src of its video (bridge "iframeWeb").
(function () {
  var v = document.getElementsByTagName('video')[0];
  var src = v ? (v.currentSrc || v.src) : null;
  if (window.iframeWeb) window.iframeWeb.findVideoSource(String(src));
})();
