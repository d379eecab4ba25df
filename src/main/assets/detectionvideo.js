// Watches the page for video tags added later and reports them (bridge "kingWeb").
(function () {
  if (window.videoDetection) return;
  window.videoDetection = true;
  document.addEventListener('play', function (e) {
    var v = e.target;
    if (!v || v.tagName !== 'VIDEO' || !window.kingWeb || window.playOnWeb) return;
    window.kingWeb.toPlay(JSON.stringify({
      videoSrc: v.currentSrc || v.src || '', title: document.title || '',
      poster: v.poster || '', duration: isFinite(v.duration) ? String(v.duration) : ''
    }));
  }, true);
})();
