// Video tags of the page: reports the first playable video to the app (bridge "kingWeb").
(function () {
  function firstVideo() {
    var videos = document.getElementsByTagName('video');
    for (var i = 0; i < videos.length; i++) {
      if (videos[i].currentSrc || videos[i].src) return videos[i];
    }
    return videos.length > 0 ? videos[0] : null;
  }
  window.showVideoTag = function () {
    var v = firstVideo();
    if (!v || !window.kingWeb) return;
    window.kingWeb.toPlay(JSON.stringify({
      videoSrc: v.currentSrc || v.src || '',
      title: document.title || '',
      poster: v.poster || '',
      duration: isFinite(v.duration) ? String(v.duration) : ''
    }));
  };
  window.playVideo = function () {
    var v = firstVideo();
    if (v) v.play();
  };
  window.pauseVideo = function () {
    var videos = document.getElementsByTagName('video');
    for (var i = 0; i < videos.length; i++) videos[i].pause();
  };
  window.setPlayOnWeb = function () {
    window.playOnWeb = true;
    window.playVideo();
  };
  window.startVideoScroll = function (x, y) {
    var v = firstVideo();
    if (v) v.scrollIntoView();
    else window.scrollTo(x, y);
  };
  window.showVideoTag();
})();
