// Injected into each trusted page after it loads. Every reply that arrives on SoldatixNative
// becomes a 'soldatix-native' window event whose detail is the parsed reply.
(() => {
  if (window.soldatixNativeBridge || typeof SoldatixNative === 'undefined') return;
  window.soldatixNativeBridge = true;
  SoldatixNative.addEventListener('message', (event) => {
    let detail;
    try {
      detail = JSON.parse(event.data);
    } catch (error) {
      return;
    }
    window.dispatchEvent(new CustomEvent('soldatix-native', { detail }));
  });
})();
