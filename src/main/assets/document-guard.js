// SSR shell page bridge: native version, unsaved-edit flag, native actions, download links, blob release.
(() => {
  const shell = window.ssrShell;
  const post = m => { try { shell.postMessage(JSON.stringify(m)); } catch (e) {} };
  Object.defineProperty(window, 'SSR_NATIVE_VERSION', { value: __SSR_NATIVE_VERSION__, enumerable: true });
  let dirty = false;
  const edited = e => { if (e.isTrusted && !dirty) { dirty = true; post({ type: 'dirty' }); } };
  document.addEventListener('input', edited, true);
  document.addEventListener('change', edited, true);
  const download = (url, name, mime, size) => post({ type: 'download-request', url: String(url),
    name: String(name || ''), mime: String(mime || ''), size: Number.isFinite(size) && size >= 0 ? size : -1 });
  Object.defineProperty(window, 'ssrNative', { value: Object.freeze({
    menu: () => post({ type: 'native-menu' }),
    sessionEnded: () => post({ type: 'session-ended' }),
    download,
    print: (html, title, landscape) => post({ type: 'print-html', html: String(html), title: String(title || ''), landscape: !!landscape })
  }) });
  document.addEventListener('click', e => {
    const a = !e.defaultPrevented && e.target instanceof Element && e.target.closest('a[download][href]');
    if (!a) return;
    let origin;
    try { origin = new URL(a.href).origin; } catch (x) { return; }
    if (origin !== location.origin) return;
    e.preventDefault();
    download(a.href, a.getAttribute('download'), a.type, -1);
  });
  window.addEventListener('ssr-native-release', e => {
    if (typeof e.detail === 'string' && e.detail.startsWith('blob:')) URL.revokeObjectURL(e.detail);
  });
})();
