/*
 * Web console client. Reads the page registered for location.pathname (webConsole.getWebPage),
 * shows the menu, logs in (Create), subscribes each Grid, Log and Chart element of the page,
 * polls the channel and draws every subscription as a table. Operations become buttons that
 * Invoke them.
 */
(function () {
  'use strict';

  var LOGIN_KEY = 'n6Login';
  var PERIOD_SECONDS = { minute: 60, hour: 3600, day: 86400, week: 604800 };
  var channelId = null;
  var grids = {};
  var pageElements = [];
  var pollGeneration = 0;

  function $(id) { return document.getElementById(id); }

  function el(tag, attrs, text) {
    var e = document.createElement(tag);
    Object.keys(attrs || {}).forEach(function (k) {
      if (k === 'onclick' || k === 'onsubmit') e[k] = attrs[k]; else e.setAttribute(k, attrs[k]);
    });
    if (text != null) e.textContent = text;
    return e;
  }

  function post(params) {
    var body = new URLSearchParams();
    Object.keys(params).forEach(function (k) {
      if (params[k] != null && params[k] !== '') body.append(k, params[k]);
    });
    return fetch('/json/', { method: 'POST', body: body }).then(function (r) { return r.json(); });
  }

  function failed(res) { return res != null && !Array.isArray(res) && res.result === 'Failed'; }

  function message(text, error) {
    $('message').textContent = text || '';
    $('message').className = error ? 'error' : '';
  }

  function credentials() { return JSON.parse(sessionStorage.getItem(LOGIN_KEY) || 'null') || {}; }

  function invoke(operation, params) {
    var c = credentials();
    return post(Object.assign({ command: 'Invoke', operation: operation, username: c.username, password: c.password, accessToken: c.accessToken }, params));
  }

  function reportInvoke(name) {
    return function (res) {
      if (failed(res)) message(name + ' failed: ' + res.message, true);
      else message(name + ': ' + (res && res.result ? res.result : typeof res === 'string' ? res : JSON.stringify(res)));
    };
  }

  /* Menu and status line */

  function menuList(items) {
    var ul = el('ul');
    (items || []).forEach(function (item) {
      var li = el('li');
      if (item.image) li.appendChild(el('img', { src: item.image, class: 'icon' }));
      li.appendChild(item.link ? el('a', { href: item.link }, item.name) : el('b', {}, item.name));
      if (item.items && item.items.length) li.appendChild(menuList(item.items));
      ul.appendChild(li);
    });
    return ul;
  }

  function showStatus() {
    invoke('webConsole.getStatusSnapshot', {}).then(function (s) {
      if (failed(s)) return;
      var instance = s.instance || {}, monitoring = s.monitoring || {};
      $('status').textContent = [instance.logicalName, instance.host, instance.environment || window.n6Env,
        monitoring.status ? 'monitoring ' + monitoring.status : null].filter(Boolean).join(' | ');
    });
  }

  /* Log in */

  function showLogin(text) {
    $('login').hidden = false;
    $('loginMessage').textContent = text || '';
  }

  function login() {
    var c = credentials();
    var here = location.origin + location.pathname;
    var code = window.oauth ? new URLSearchParams(location.search).get('code') : null;
    if (window.oauth && !code && !c.accessToken) {
      // OAuth2: sign in at the configured server, which sends the browser back here with ?code=
      location.assign(oauth.serverUri + (oauth.serverUri.indexOf('?') < 0 ? '?' : '&') + new URLSearchParams(
        { response_type: 'code', client_id: oauth.clientId, idp: oauth.identifier, redirect_uri: here }));
      return Promise.reject(new Error('Signing in at ' + oauth.serverUri));
    }
    if (!window.oauth && !c.username) {
      showLogin();
      return Promise.reject(null);
    }
    if (code) history.replaceState(null, '', here);
    var create = code ? { code: code, redirectUri: here }
      : c.accessToken ? { accessToken: c.accessToken } : { username: c.username, password: c.password };
    return post(Object.assign({ command: 'Create' }, create)).then(function (res) {
      if (failed(res) || !res.channelId) {
        sessionStorage.removeItem(LOGIN_KEY);
        if (window.oauth) throw new Error(res.message || 'Login failed');
        showLogin(res.message || 'Login failed');
        throw new Error('Login failed');
      }
      channelId = res.channelId;
      // with OAuth2 the channel id is the access token, used for later logins and operations
      if (window.oauth) sessionStorage.setItem(LOGIN_KEY, JSON.stringify({ accessToken: channelId }));
      $('login').hidden = true;
      $('user').textContent = res.username || c.username;
    });
  }

  /* Subscriptions */

  function newGrid(element, container, params, title) {
    var g = {
      id: element.id + (params && params.contentId != null ? ':' + params.contentId : ''),
      kind: element.elementType,
      contentType: element.elementType === 'Chart' ? 'server.Stats' : element.id,
      params: params || {},
      title: title || element.id,
      closable: !!title,
      members: [], rows: {}, order: [], seq: 0, notes: [],
      section: el('section')
    };
    if (g.kind === 'Log') g.params = Object.assign({ log: element.id, maxResults: 200, page: 1, tail: true }, g.params);
    container.appendChild(g.section);
    grids[g.id] = g;
    return g;
  }

  function subscribe(g, formValues) {
    g.rows = {}; g.order = []; g.notes = []; g.statusText = ''; g.chart = g.chart || null;
    var p = Object.assign({ command: 'Subscribe', channelId: channelId, contentType: g.contentType, subscriptionId: g.id }, g.params);
    if (g.kind === 'Chart') {
      var now = Date.now();
      Object.assign(p, { chartName: g.id, period: g.period || 'minute', startTime: now - 3600000, endTime: now });
    } else if (formValues) {
      Object.assign(p, formValues);
    } else {
      p.metaData = 'true';
    }
    g.formSubscribed = !!formValues;
    return post(p).then(function (events) {
      handle(events);
      if (g.form && !g.formSubscribed) subscribe(g, formValues || formDefaults(g.form));
    });
  }

  function unsubscribe(g) {
    delete grids[g.id];
    g.section.remove();
    post({ command: 'Unsubscribe', channelId: channelId, subscriptionId: g.id });
  }

  function rowKey(g, contentId) { return contentId == null ? '#' + (g.seq++) : String(contentId); }

  function handle(events) {
    if (failed(events)) { message(events.message, true); return; }
    var dirty = {};
    (events || []).forEach(function (e) {
      if (!e) return;
      var g = grids[e.subscriptionId];
      if (e.eventType === 'ErrorEvent') { message(e.message, true); return; }
      if (!g) return;
      dirty[g.id] = g;
      switch (e.eventType) {
        case 'MetaDataEvent':
          g.members = e.members || [];
          g.sortData = e.sortData || [];
          g.singleResult = e.singleResult;
          g.toolbarButtons = e.toolbarButtons || [];
          break;
        case 'FormMetaDataEvent': g.form = e.form; break;
        case 'UpdateEvent': {
          var key = rowKey(g, e.contentId);
          var row = g.rows[key];
          if (!row) { row = g.rows[key] = { __id: e.contentId }; g.order.push(key); }
          Object.assign(row, e.fieldValues);
          break;
        }
        case 'DeleteEvent': delete g.rows[String(e.contentId)]; g.order = g.order.filter(function (k) { return k !== String(e.contentId); }); break;
        case 'StatusEvent': case 'FilteredFeedbackEvent': g.statusText = e.message; break;
        case 'ChartEvent': g.chart = e.fieldValues; break;
        default: g.notes.push(e.eventType + ': ' + JSON.stringify(e.fieldValues));
      }
    });
    Object.keys(dirty).forEach(function (id) { render(dirty[id]); });
  }

  function poll(generation) {
    if (generation !== pollGeneration) return;
    post({ command: 'Poll', channelId: channelId }).then(function (res) {
      if (failed(res)) throw new Error(res.message);
      handle(res);
      poll(generation);
    }).catch(function (err) {
      if (generation !== pollGeneration) return;
      message('Connection lost (' + err.message + '), reconnecting', true);
      setTimeout(start, 3000);
    });
  }

  /* Forms */

  function formDefaults(form) {
    var values = {};
    (form.fields || []).forEach(function (f) { if (f.value != null) values[f.name] = f.value; });
    return values;
  }

  function formView(g) {
    var form = el('form');
    (g.form.fields || []).forEach(function (f) {
      var caption = (f.html && f.html.caption) || f.name;
      var items = f.options && f.options.items;
      var input;
      if (Array.isArray(items)) {
        input = el('select', { name: f.name });
        input.appendChild(el('option', { value: '' }, (f.options.placeholder || '')));
        items.forEach(function (i) { input.appendChild(el('option', { value: i }, i)); });
      } else {
        input = el('input', { name: f.name, placeholder: caption });
      }
      if (g.formValues && g.formValues[f.name] != null) input.value = g.formValues[f.name];
      else if (f.value != null) input.value = f.value;
      form.appendChild(el('label', {}, caption + ' '));
      form.appendChild(input);
    });
    form.appendChild(el('button', { type: 'submit' }, 'Apply'));
    form.onsubmit = function (ev) {
      ev.preventDefault();
      g.formValues = {};
      new FormData(form).forEach(function (v, k) { g.formValues[k] = v; });
      subscribe(g, g.formValues);
    };
    return form;
  }

  /* Drawing */

  function img(src, title) { return el('img', { src: src, class: 'icon', title: title || '' }); }

  function hiddenBy(condition, row) {
    var m = /^\s*(\w+)\s*(==|!=)\s*'([^']*)'\s*$/.exec(condition || '');
    if (!m) return false;
    var value = row[m[1]] == null ? '' : String(row[m[1]]);
    return m[2] === '==' ? value === m[3] : value !== m[3];
  }

  function operationButton(g, m, row) {
    var caption = (m.caption || '').trim() || (m.operationName || '').trim();
    var b = el('button', { title: m.name }, m.imagePath && !caption ? '' : (caption || m.name));
    if (m.imagePath) b.insertBefore(img(m.imagePath, m.name), b.firstChild);
    b.onclick = function () {
      var params = { contentId: row ? row.__id : null };
      for (var i = 0; i < (m.parameters || []).length; i++) {
        var name = m.parameters[i].name;
        if (name === 'username') continue;
        var value = prompt(m.name + ': ' + name);
        if (value === null) return;
        params[name] = value;
      }
      invoke(g.contentType + '.' + m.name, params).then(reportInvoke(m.name));
    };
    return b;
  }

  function editConfig(g, m, row, current) {
    var value = prompt('New value of ' + (row.name || m.name), current);
    if (value === null) return;
    invoke(g.contentType + '.' + m.name, { contentId: row.__id, value: value }).then(reportInvoke(row.name || m.name));
  }

  function openDetails(g, m, row) {
    var id = m.detailsContentType;
    var title = id + ' ' + (row[m.detailsTitleMember] || row.__id);
    Object.keys(grids).forEach(function (k) { if (k.indexOf(id + ':') === 0) unsubscribe(grids[k]); });
    var d = newGrid({ id: id, elementType: 'Grid' }, $('page'), { contentId: row.__id, member: m.name }, title);
    $('page').insertBefore(d.section, $('page').firstChild);
    subscribe(d);
  }

  function cell(g, m, row) {
    var td = el('td'), v = row[m.name];
    if (m.memberType === 'Operation') {
      if (!hiddenBy(m.hiddenCondition, row)) td.appendChild(operationButton(g, m, row));
      return td;
    }
    if (v == null) return td;
    if (m.imagePath && typeof v === 'string') {
      td.appendChild(img(m.imagePath + '/' + v, v));
      td.appendChild(document.createTextNode(v.replace(/\.png$/, '')));
    } else if (m.imagePath && typeof v === 'object' && v.state) {
      td.appendChild(img(m.imagePath + '/' + v.state, v.state));
      if (v.lastState) td.appendChild(img(m.imagePath + '/' + v.lastState, v.lastState));
      td.appendChild(document.createTextNode([v.state, v.lastState].filter(Boolean).join(' / ').replace(/\.png/g, '')));
    } else if (typeof v === 'object' && 'config' in v && 'type' in v) {
      td.appendChild(document.createTextNode(v.config == null ? '' : v.config + ' '));
      td.appendChild(el('button', { onclick: function () { editConfig(g, m, row, v.config); } }, 'edit'));
    } else if (typeof v === 'object' && (v.url || v.path)) {
      if (v.image) td.appendChild(img(v.image, v.title));
      td.appendChild(el('a', { href: v.url || v.path }, v.text || v.url || v.path));
    } else if (typeof v === 'object' && !Array.isArray(v) && (v.image || v.text != null || v.name != null)) {
      if (v.image) td.appendChild(img(v.image, v.description));
      td.appendChild(document.createTextNode(v.text != null ? v.text : (v.name != null ? v.name : '')));
    } else if (m.type === 'Date' && typeof v === 'number') {
      td.textContent = new Date(v).toISOString().replace('T', ' ').replace('Z', '');
    } else {
      td.textContent = typeof v === 'object' ? JSON.stringify(v) : String(v);
    }
    if (m.detailsContentType) {
      var a = el('a', { href: '#' });
      while (td.firstChild) a.appendChild(td.firstChild);
      a.onclick = function (ev) { ev.preventDefault(); openDetails(g, m, row); };
      td.appendChild(a);
    }
    return td;
  }

  function sortedRows(g) {
    var rows = g.order.filter(function (k) { return g.rows[k]; }).map(function (k) { return g.rows[k]; });
    if (g.kind === 'Log') return rows.reverse().slice(0, 500);
    var names = g.members.map(function (m) { return m.name; });
    var sort = (g.sortData || []).filter(function (s) { return names.indexOf(s.field) >= 0; })[0];
    if (sort) {
      var dir = sort.direction === 'desc' ? -1 : 1;
      rows.sort(function (a, b) {
        var x = a[sort.field], y = b[sort.field];
        x = x == null ? '' : (typeof x === 'object' ? JSON.stringify(x) : x);
        y = y == null ? '' : (typeof y === 'object' ? JSON.stringify(y) : y);
        return (x < y ? -1 : x > y ? 1 : 0) * dir;
      });
    }
    return rows;
  }

  function chartTable(g) {
    var series = [];
    ((g.chart && g.chart.plots) || []).forEach(function (p) {
      (p.yAxes || []).forEach(function (a) { (a.series || []).forEach(function (s) { series.push(s); }); });
    });
    var table = el('table'), head = el('tr');
    head.appendChild(el('th', {}, 'time'));
    series.forEach(function (s) { head.appendChild(el('th', {}, s.name)); });
    table.appendChild(head);
    sortedRows(g).forEach(function (row) {
      var tr = el('tr'), data = row.data || [];
      tr.appendChild(el('td', {}, new Date(row.timestamp).toISOString().substring(11, 19)));
      series.forEach(function (s) {
        var v = data[s.index];
        if (Array.isArray(v)) v = v[s.subIndex];
        // a scale series is a sum over the row's period, shown per second; a divideBy series is
        // divided by that column of the same row (blank where that is 0)
        if (v != null && s.scale) v = v / PERIOD_SECONDS[g.period || 'minute'];
        if (v != null && s.divideBy != null) v = data[s.divideBy] ? v / data[s.divideBy] : null;
        tr.appendChild(el('td', {}, v == null ? '' : String(Math.round(v * 1000) / 1000)));
      });
      table.appendChild(tr);
    });
    return table;
  }

  function gridTable(g) {
    var members = g.members.filter(function (m) { return !m.hidden || m.memberType === 'Operation'; });
    var table = el('table');
    var rows = sortedRows(g);
    if (g.singleResult) {
      var row = rows[0] || {};
      members.forEach(function (m) {
        var tr = el('tr');
        tr.appendChild(el('th', {}, (m.caption || '').trim() || m.name));
        tr.appendChild(cell(g, m, row));
        table.appendChild(tr);
      });
      return table;
    }
    var head = el('tr');
    members.forEach(function (m) { head.appendChild(el('th', {}, (m.caption || '').trim() || m.name)); });
    table.appendChild(head);
    rows.forEach(function (row) {
      var tr = el('tr');
      members.forEach(function (m) { tr.appendChild(cell(g, m, row)); });
      table.appendChild(tr);
    });
    return table;
  }

  function render(g) {
    var s = g.section;
    s.textContent = '';
    s.appendChild(el('h2', {}, g.title));
    var toolbar = el('div', { class: 'toolbar' });
    toolbar.appendChild(el('button', { onclick: function () { subscribe(g, g.formValues); } }, 'Refresh'));
    if (g.closable) {
      toolbar.appendChild(el('button', { onclick: function () { unsubscribe(g); } }, 'Close'));
    }
    (g.toolbarButtons || []).forEach(function (t) {
      toolbar.appendChild(operationButton(g, { name: t.name.split(':')[0], parameters: [] }, null));
    });
    if (g.chart && g.chart.periods) {
      var select = el('select');
      g.chart.periods.forEach(function (p) { select.appendChild(el('option', { value: p }, p)); });
      select.value = g.period || 'minute';
      select.onchange = function () { g.period = select.value; subscribe(g); };
      toolbar.appendChild(select);
    }
    if (g.form) toolbar.appendChild(formView(g));
    s.appendChild(toolbar);
    if (g.statusText) s.appendChild(el('div', { class: 'status' }, g.statusText));
    g.notes.forEach(function (n) { s.appendChild(el('div', { class: 'status' }, n)); });
    s.appendChild(g.kind === 'Chart' ? chartTable(g) : gridTable(g));
  }

  /* Page */

  function start() {
    pollGeneration++;
    var generation = pollGeneration;
    Object.keys(grids).forEach(function (k) { grids[k].section.remove(); });
    grids = {};
    login().then(function () {
      message('');
      pageElements.forEach(function (element) {
        if (!element) return;
        if (element.elementType === 'IFrame') {
          $('page').appendChild(el('iframe', { src: element.src }));
          return;
        }
        render(newGrid(element, $('page')));
      });
      Object.keys(grids).forEach(function (k) { subscribe(grids[k]); });
      poll(generation);
    }).catch(function (err) { if (err) message(err.message, true); });
  }

  function loadPage() {
    invoke('webConsole.getWebPage', { path: location.pathname }).then(function (page) {
      if (failed(page)) { message(page.message, true); return; }
      $('title').textContent = page.logicalName || 'N6 Web Console';
      document.title = (page.logicalName || 'N6') + ' ' + (page.path || '');
      $('menu').textContent = '';
      if (page.menu) $('menu').appendChild(menuList(page.menu.items));
      pageElements = page.elements || [];
      showStatus();
      setInterval(showStatus, 30000);
      setInterval(function () {
        Object.keys(grids).forEach(function (k) { if (grids[k].kind === 'Chart') subscribe(grids[k]); });
      }, 60000);
      start();
    });
  }

  document.addEventListener('DOMContentLoaded', function () {
    $('login').onsubmit = function (ev) {
      ev.preventDefault();
      sessionStorage.setItem(LOGIN_KEY, JSON.stringify({ username: this.username.value, password: this.password.value }));
      start();
    };
    window.addEventListener('pagehide', function () {
      if (channelId) navigator.sendBeacon('/json/', new URLSearchParams({ command: 'Delete', channelId: channelId }));
    });
    loadPage();
  });
})();
