// SSR push session: the portal page's side of the ssrPush channel (sync, notification resolve, disable).
(() => {
  const PATHS = { challenge: '/api/mobile/push/challenge', register: '/api/mobile/push/register', resolve: '/api/mobile/push/resolve', disable: '/api/mobile/push/disable' };
  const push = window.ssrPush;
  if (!push) return;
  let hellos = 0, round = null, installation = '';
  const send = m => push.postMessage(JSON.stringify(m));
  const call = (path, body) => fetch(path, { method: 'POST', credentials: 'same-origin',
    headers: { 'Content-Type': 'application/json' }, body: JSON.stringify(body || {}) });
  const ask = async (r, path, body) => {
    const res = await call(path, body), tag = { nonce: r.nonce, generation: r.generation };
    const json = res.ok && res.status !== 204 ? (await res.json()) || {} : null;
    if (res.status === 401) send(Object.assign({ type: 'logout' }, tag));
    else if (res.status === 404 || res.status === 204 || (json && json.available === false)) send(Object.assign({ type: 'unavailable' }, tag));
    else return json;
    return null;
  };
  const sync = retried => { hellos++; round = { retried }; send({ type: 'hello' }); };
  push.addEventListener('message', async e => {
    const r = round;
    try {
      const m = JSON.parse(e.data);
      if (!r || !m) return;
      if (m.type === 'hello') {
        hellos = Math.max(0, hellos - 1);
        if (hellos || r.step) return;
        Object.assign(r, { step: 'challenge', nonce: m.nonce, generation: m.generation });
        installation = m.installation || '';
        if (m.enabled !== true) return;
        const j = await ask(r, PATHS.challenge);
        if (j && round === r) send({ type: 'challenge', owner: j.owner, session: j.session, challenge: j.challenge, nonce: r.nonce, generation: r.generation });
      } else if (m.type === 'register' && r.step === 'challenge' && m.nonce === r.nonce) {
        r.step = 'register';
        const j = await ask(r, PATHS.register, m);
        if (j && round === r) send({ type: 'binding', binding: j.binding, owner: j.owner, expiry: j.expiry, revoked: j.revoked, nonce: r.nonce, generation: r.generation });
      } else if (m.type === 'reset' && r.step === 'challenge' && !r.retried) sync(true);
    } catch (x) {}
  });
  window.__ssrPushSync = () => sync(false);
  window.__ssrPushResolve = async c => {
    let j = {};
    try { const res = await call(PATHS.resolve, { id: c.id, binding: c.binding }); if (res.ok) j = (await res.json()) || {}; } catch (x) {}
    send({ type: 'resolved', allowed: j.allowed === true, id: c.id, binding: c.binding, owner: j.owner, url: j.url, nonce: c.nonce, generation: c.generation });
  };
  window.__ssrPushDisable = () => call(PATHS.disable, { installation }).catch(() => {});
})();
