// For sites whose videos may play in the page: keeps page videos inline, without full screen.
(function () {
  var videos = document.getElementsByTagName('video');
  for (var i = 0; i < videos.length; i++) {
    videos[i].setAttribute('playsinline', 'true');
    videos[i].setAttribute('webkit-playsinline', 'true');
  }
})();
