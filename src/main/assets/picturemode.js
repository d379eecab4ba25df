// Picture mode (bridge "pictureMode"): getWebPagePictures() enters it with the page's pictures;
// while it is on, tapping a picture shows that one. PICTURE_MODE_EXIT_JS turns it off.
(function () {
  function pictures() {
    var imgs = document.getElementsByTagName('img'), list = [];
    for (var i = 0; i < imgs.length; i++) {
      var src = imgs[i].currentSrc || imgs[i].src;
      if (src && list.indexOf(src) < 0 && imgs[i].naturalWidth > 50) list.push(src);
    }
    return list;
  }
  function report(curImg) {
    var list = pictures();
    if (window.pictureMode) window.pictureMode.onPictures(JSON.stringify({ curImg: curImg || list[0] || '', imgs: list }));
  }
  window.getWebPagePictures = function () {
    window.pictureModeIsExit = false;
    report('');
  };
  if (window.pictureModeSet) return;
  window.pictureModeSet = true;
  document.addEventListener('click', function (e) {
    if (window.pictureModeIsExit !== false || !e.target || e.target.tagName !== 'IMG') return;
    e.preventDefault();
    report(e.target.currentSrc || e.target.src);
  }, true);
})();
