// Watches the login form of the page: as the page is left, {account, pwd} of its fields go to the
// bridge, with the token the app gave the page. Called with that token.
(function (token) {
  if (window.sharkLoginWatched) return;
  window.sharkLoginWatched = true;
  window.addEventListener('pagehide', function () {
    var pwd = document.querySelector('input[type=password]');
    if (!pwd || !pwd.form) return;
    var account = pwd.form.querySelector('input[type=text], input[type=email], input[type=tel], input:not([type])');
    window.sharkbrowser.onLoginForm(token, account ? account.value : '', pwd.value);
  });
})
