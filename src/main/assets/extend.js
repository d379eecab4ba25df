// Helpers for user script extensions.
window.SharkExtend = window.SharkExtend || {
  addStyle: function (css) {
    var style = document.createElement('style');
    style.textContent = css;
    (document.head || document.documentElement).appendChild(style);
  }
};
