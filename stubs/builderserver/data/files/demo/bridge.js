// Sends a mobileapp:// command to the app: through MbAndroid.sendCmd when the page runs in the app.
function mb(cmd) { if (window.MbAndroid) MbAndroid.sendCmd(cmd); else location.href = cmd; }
function show(text) { document.getElementById('out').textContent = text; }
