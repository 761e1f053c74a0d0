// The app's interface. Native code is reached through window.Android (MainActivity.Bridge) and
// calls back through window.onPush, window.onAuth and window.goBack.
const SUPABASE_URL = 'https://your-project.supabase.co';
const SUPABASE_KEY = 'your-anon-key';
const PROVIDER = 'google';

const WHO = ['all', 'followers', 'subscribers', 'fanclub', 'moderators'];
const $ = (id) => document.getElementById(id);
let state = {};
let cfg = {};

function el(tag, props, ...kids) {
  const e = document.createElement(tag);
  Object.assign(e, props || {});
  for (const k of kids) e.append(k);
  return e;
}

// ---- main view -----------------------------------------------------------

function showStatus(s) {
  $('status').textContent = s.status;
  $('detail').textContent = s.detail || '';
  $('user').textContent = s.username ? '@' + s.username : '';
  $('dot').className = 'dot ' + s.status;
  $('go').textContent = s.status === 'disconnected' ? 'Connect' : 'Disconnect';
  state.status = s;
}

function showStats(s) {
  for (const k of ['viewers', 'likes', 'coins', 'gifts', 'follows', 'shares']) $(k).textContent = s[k];
  $('muteTts').checked = !!s.ttsMuted;
  $('muteAlerts').checked = !!s.alertsMuted;
}

function addFeed(item) {
  const who = item.name ? item.name + ' ' : '';
  $('feed').prepend(el('li', { className: item.type, textContent: who + item.text }));
}

function addLog(entry) {
  const at = new Date(entry.at).toLocaleTimeString();
  $('logs').append(el('li', { className: entry.level, textContent: at + ' ' + entry.msg }));
}

window.onPush = function (type, payload) {
  if (type === 'status') showStatus(payload);
  else if (type === 'stats') showStats(payload);
  else if (type === 'feed') addFeed(payload);
  else if (type === 'log') addLog(payload);
};

// ---- settings ------------------------------------------------------------

// One input for a boolean, number or text setting, written back into obj on change.
function field(obj, key, label) {
  const v = obj[key];
  const input = el('input');
  if (typeof v === 'boolean') {
    input.type = 'checkbox';
    input.checked = v;
    input.onchange = () => { obj[key] = input.checked; };
    return el('label', { className: 'switch' }, input, ' ' + label);
  }
  if (typeof v === 'number') {
    input.type = 'number';
    input.step = 'any';
    input.onchange = () => { if (input.value !== '') obj[key] = Number(input.value); };
  } else {
    input.onchange = () => { obj[key] = input.value; };
  }
  input.value = v;
  return el('label', {}, label + ' ', input);
}

function select(options, value, onchange) {
  const s = el('select');
  for (const [v, text] of options) s.append(el('option', { value: v, textContent: text }));
  s.value = value;
  s.onchange = () => onchange(s.value);
  return s;
}

function voiceSelect(tts, voices) {
  const options = [['', 'Default voice']].concat(voices.map((v) => [v.name, v.label + ' (' + v.name + ')']));
  return el('label', {}, 'Voice ', select(options, tts.voice, (v) => { tts.voice = v; }));
}

function readFrom(tts) {
  const box = el('div', {}, 'Read chat from: ');
  for (const w of WHO) {
    const c = el('input', { type: 'checkbox', checked: tts.readFrom.includes(w) });
    c.onchange = () => {
      tts.readFrom = tts.readFrom.filter((x) => x !== w);
      if (c.checked) tts.readFrom.push(w);
    };
    box.append(el('label', { className: 'switch' }, c, ' ' + w + ' '));
  }
  return box;
}

function replaceRules(tts) {
  const box = el('div');
  const draw = () => {
    box.replaceChildren(el('div', { textContent: 'Replace words' }));
    tts.replace.forEach((rule, i) => {
      const find = el('input', { value: rule.find || '', placeholder: 'find' });
      const to = el('input', { value: rule.replace || '', placeholder: 'replace with' });
      find.onchange = () => { rule.find = find.value; };
      to.onchange = () => { rule.replace = to.value; };
      const remove = el('button', { textContent: '✕', onclick: () => { tts.replace.splice(i, 1); draw(); } });
      box.append(el('div', { className: 'row' }, find, to, remove));
    });
    box.append(el('button', { textContent: 'Add rule', onclick: () => { tts.replace.push({ find: '', replace: '' }); draw(); } }));
  };
  draw();
  return box;
}

function soundPicker(alert) {
  const options = state.sounds.concat('none').map((n) => [n, n]);
  const play = el('button', { textContent: '▶', onclick: () => Android.sound(alert.sound) });
  return el('div', { className: 'row' }, 'Sound ', select(options, alert.sound, (v) => { alert.sound = v; }), play);
}

function showSettings() {
  cfg = JSON.parse(JSON.stringify(state.settings));
  state.voices = JSON.parse(Android.voices());
  $('username').value = cfg.username;
  const tts = $('tts');
  tts.replaceChildren();
  for (const key of Object.keys(cfg.tts)) {
    if (key === 'readFrom') tts.append(readFrom(cfg.tts));
    else if (key === 'voice') tts.append(voiceSelect(cfg.tts, state.voices));
    else if (key === 'replace') tts.append(replaceRules(cfg.tts));
    else tts.append(field(cfg.tts, key, key));
  }
  const alerts = $('alerts');
  alerts.replaceChildren(field(cfg.alerts, 'volume', 'Alerts volume'));
  for (const type of Object.keys(cfg.alerts)) {
    const a = cfg.alerts[type];
    if (typeof a !== 'object') continue;
    const box = el('div', { className: 'alert' }, el('b', { textContent: type }), ' ', field(a, 'on', 'on'));
    box.append(soundPicker(a), field(a, 'vibrate', 'vibrate'), field(a, 'speak', 'speak'), field(a, 'text', 'Text'));
    if ('minCoins' in a) box.append(field(a, 'minCoins', 'Minimum coins'));
    if ('every' in a) box.append(field(a, 'every', 'Every (likes)'));
    alerts.append(box);
  }
}

function saveSettings() {
  cfg.username = $('username').value;
  Android.saveSettings(JSON.stringify(cfg));
  state.settings = JSON.parse(Android.state()).settings;
  closePanels();
}

// ---- account -------------------------------------------------------------

function payload(token) {
  try {
    const b64 = token.split('.')[1].replace(/-/g, '+').replace(/_/g, '/');
    return JSON.parse(atob(b64));
  } catch (e) {
    return {};
  }
}

window.onAuth = function (fragment) {
  const p = new URLSearchParams(fragment);
  const session = {
    access_token: p.get('access_token') || '',
    refresh_token: p.get('refresh_token') || '',
    expires_at: Number(p.get('expires_at')) || Math.floor(Date.now() / 1000) + Number(p.get('expires_in') || 3600),
    url: SUPABASE_URL,
    key: SUPABASE_KEY,
  };
  Android.setSession(JSON.stringify(session));
  const user = payload(session.access_token);
  Android.account(JSON.stringify({ id: user.sub || '', email: user.email || '' }));
  showAccount();
};

function showAccount() {
  const session = JSON.parse(Android.getSession());
  const user = payload(session.access_token || '');
  $('who').textContent = session.refresh_token ? 'Signed in as ' + (user.email || user.sub || 'you') : 'Signed out';
}

function checkToken() {
  const t = Android.token();
  $('tokenState').textContent = t === '' ? 'Signed out' : t.startsWith('error:') ? t.slice(6) : 'Session is valid';
  showAccount();
}

// ---- update check --------------------------------------------------------

function checkUpdate() {
  const text = Android.latest();
  const button = $('getUpdate');
  button.hidden = true;
  if (!text) { $('update').textContent = 'Couldn’t check for updates.'; return; }
  const m = JSON.parse(text);
  if (m.versionCode > state.versionCode) {
    $('update').textContent = 'Version ' + m.version + ' is out.';
    button.hidden = false;
    button.onclick = () => Android.open(m.url);
  } else {
    $('update').textContent = 'You’re up to date.';
  }
}

// ---- panels and wiring ---------------------------------------------------

function openPanel(id) {
  if (id === 'settings') showSettings();
  if (id === 'account') showAccount();
  $(id).hidden = false;
}

function closePanels() {
  for (const p of document.querySelectorAll('.panel')) p.hidden = true;
}

window.goBack = function () {
  const shown = [...document.querySelectorAll('.panel')].some((p) => !p.hidden);
  closePanels();
  return shown;
};

function start() {
  state = JSON.parse(Android.state());
  showStatus(state.status);
  showStats(state.stats);
  state.recent.forEach(addFeed);
  state.logs.forEach(addLog);
  $('version').textContent = state.version;

  $('go').onclick = () => (state.status.status === 'disconnected' ? Android.connect() : Android.disconnect());
  $('muteTts').onchange = (e) => Android.mute('tts', e.target.checked);
  $('muteAlerts').onchange = (e) => Android.mute('alerts', e.target.checked);
  $('skip').onclick = () => Android.skip();
  for (const b of document.querySelectorAll('[data-open]')) b.onclick = () => openPanel(b.dataset.open);
  for (const b of document.querySelectorAll('.close')) b.onclick = closePanels;
  $('save').onclick = saveSettings;
  $('ttsSettings').onclick = () => Android.ttsSettings();

  for (const type of Object.keys(state.settings.alerts).filter((k) => k !== 'volume').concat('chat')) {
    $('testButtons').append(el('button', { textContent: type, onclick: () => Android.test(type) }));
  }
  $('say').onclick = () => Android.say($('sayText').value);

  $('signIn').onclick = () => Android.open(SUPABASE_URL + '/auth/v1/authorize?provider=' + PROVIDER
      + '&redirect_to=' + encodeURIComponent('streamforgemobile://auth'));
  $('check').onclick = checkToken;
  $('signOut').onclick = () => { Android.signOut(); $('who').textContent = 'Signed out'; $('tokenState').textContent = ''; };
  $('latest').onclick = checkUpdate;
}

start();
