// SSR download transfer: fetches one URL and streams it to the app over ssrShell, one acknowledged message at a time.
(() => {
  const req = __SSR_TRANSFER_REQUEST__, shell = window.ssrShell, abort = new AbortController();
  let seq = 0, waiting = null, stopped = false;
  const post = m => shell.postMessage(JSON.stringify(Object.assign({ id: req.id }, m)));
  const onReply = e => {
    let r;
    try { r = JSON.parse(e.data); } catch (x) { return; }
    if (!waiting || !r || r.id !== req.id || r.seq !== seq) return;
    const w = waiting;
    waiting = null;
    r.ok === true ? w.resolve() : w.reject(new Error('refused'));
  };
  const stop = () => {
    stopped = true;
    abort.abort();
    shell.removeEventListener('message', onReply);
    window.removeEventListener('ssr-cancel-download', onCancel);
    if (waiting) waiting.reject(new Error('stopped'));
  };
  const onCancel = e => { if (e.detail === req.id) stop(); };
  const send = async m => {
    if (stopped) throw new Error('stopped');
    const acked = new Promise((resolve, reject) => { waiting = { resolve, reject }; });
    post(Object.assign({ seq }, m));
    await acked;
    seq++;
  };
  shell.addEventListener('message', onReply);
  window.addEventListener('ssr-cancel-download', onCancel);
  (async () => {
    const res = await fetch(req.url, { credentials: 'same-origin', signal: abort.signal });
    if (!res.ok || Number(res.headers.get('content-length')) > req.maxBytes) throw new Error('refused');
    const reader = res.body.getReader(), parts = [];
    let size = 0;
    for (let part; !(part = await reader.read()).done;) {
      size += part.value.length;
      if (size > req.maxBytes) throw new Error('too large');
      parts.push(part.value);
    }
    if (!size) throw new Error('empty');
    const bytes = new Uint8Array(await new Blob(parts).arrayBuffer());
    await send({ type: 'start', mime: res.headers.get('content-type') || '', declared: size });
    for (let at = 0; at < size; at += 32768) {
      await send({ type: 'chunk', bytes: btoa(String.fromCharCode(...bytes.subarray(at, at + 32768))) });
    }
    await send({ type: 'finish', total: size });
  })().then(stop, () => {
    const cancelled = stopped;
    stop();
    if (!cancelled) try { post({ type: 'failed' }); } catch (x) {}
  });
})();
