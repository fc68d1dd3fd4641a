"""Stand-in for this Android app's own HTTP server, which cannot be had here;
written from the client's calls alone (network/ApiClient.kt and its closures). State is
in memory only. Start it with:
  python3 stubs/server.py [--host 127.0.0.1] [--port 8000] --user NAME:PASSWORD
      [--admin NAME:PASSWORD] [--media DIR] [--apk PATH] [--version V]
      [--notice "TITLE:CONTENT"] [--page 20] [--max-tasks 50]
and point the app at http://HOST:PORT; a submitted link http://HOST:PORT/media/<file>
is a task whose file downloads.
"""
import argparse, hashlib, itertools, json, os, re, secrets, shutil, threading, time
from email import policy
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

A = None  # command-line arguments
LOCK = threading.Lock()
USERS, SIDS, TASKS, ORDERS, FEEDBACK, QUERIES = {}, {}, [], [], [], {}
TASK_IDS, ORDER_IDS = itertools.count(1), itertools.count(1)
ROW = 'id title description url status local_path video_create_time added_at'.split()
ORDER = 'id months amount status reject_reason submitted_at'.split()


def now(t=None):
    return time.strftime('%Y-%m-%d %H:%M:%S', time.localtime(t))


def media(rel):
    """The file under --media at URL path rel; None if missing or outside."""
    root = A.media and os.path.realpath(A.media)
    p = root and os.path.realpath(os.path.join(root, unquote(rel)))
    return p if p and p.startswith(root + os.sep) and os.path.isfile(p) else None


def err(e, key=''):
    return {key: False, 'error': e}


def pending(name=None):
    return [o for o in ORDERS if o['status'] == 'pending' and name in (None, o['user'])]


class Handler(BaseHTTPRequestHandler):
    def head(self, code, ctype, size, headers=()):
        self.send_response(code)
        for k, v in ('Content-Type', ctype), ('Content-Length', size), *headers: self.send_header(k, str(v))
        self.end_headers()

    def send(self, obj, code=200, headers=()):
        b = json.dumps(obj, ensure_ascii=False).encode()
        self.head(code, 'application/json; charset=utf-8', len(b), headers)
        self.wfile.write(b)

    def file(self, path):
        if not path: return self.send(err('not found'), 404)
        self.head(200, 'application/octet-stream', os.path.getsize(path))
        with open(path, 'rb') as f: shutil.copyfileobj(f, self.wfile)

    def do_GET(self): self.route('GET')

    def do_POST(self): self.route('POST')

    def route(self, method):
        u = urlsplit(self.path)
        p, self.q = u.path, {k: v[0] for k, v in parse_qs(u.query).items()}
        self.raw = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        if method == 'GET' and p.startswith('/media/'): return self.file(media(p[7:]))
        if method == 'GET' and p == '/dl/android':
            return self.file(A.apk if A.apk and os.path.isfile(A.apk) else None)
        if p == '/api/dl/info': return self.send({'android': {'version': A.version}})  # no session
        name, arg = p[5:], None
        if name.startswith('payment/order-status/'): name, arg = name.rsplit('/', 1)
        f = p.startswith('/api/') and CALLS.get(method + '_' + re.sub(r'\W', '_', name))
        if not f: return self.send(err('no such call'), 404)
        with LOCK:
            m = re.search(r'(?:^|;)\s*sid=([^;\s]+)', self.headers.get('Cookie', ''))
            self.user = USERS.get(SIDS.get(m and m.group(1)))
            self.name = self.user and self.user['name']
            r = f(self, arg) if self.user or f is POST_login else (err('not logged in'), 401)
        self.send(*(r if isinstance(r, tuple) else (r,)))

    def body(self):
        try: d = json.loads(self.raw or b'{}')
        except ValueError: d = None
        return d if isinstance(d, dict) else {}

    def mine(self):
        return [t for t in TASKS if t['user'] == self.name]

    def groups(self):  # the user's unacknowledged rows by the day they were added
        g = {}
        for t in self.mine():
            if not t['acked']: g.setdefault(t['added_at'][:10], []).append({k: t[k] for k in ROW})
        return g

    def order(self, months, amount, **extra):
        ORDERS.append(dict(id=next(ORDER_IDS), user=self.name, months=months, amount=amount,
                           status='pending', reject_reason='', submitted_at=now(), **extra))
        return ORDERS[-1]['id']


# The calls: METHOD_path, the path's non-word characters as "_"; each takes the
# handler h and returns the JSON answer, or (answer, status[, headers]).

def POST_login(h, a):
    b = h.body()
    u = USERS.get(str(b.get('username')))
    if not u or u['pw'] != b.get('password'): return err('wrong name or password')
    sid = secrets.token_hex(16)
    SIDS[sid] = u['name']
    return ({'': True, 'username': u['name'], 'is_admin': u['admin'], 'is_premium': False,
             'has_pending': bool(pending(u['name']))}, 200, [('Set-Cookie', f'sid={sid}; Path=/')])


def POST_submit(h, a):
    url, mine = h.body().get('url'), h.mine()
    if not isinstance(url, str) or not re.match(r'https?://[^/?#\s]', url):
        return err('not an http(s) link')
    if any(t['url'] == url for t in mine): return err('link already submitted')
    if len(mine) >= A.max_tasks: return err(f'limit of {A.max_tasks} tasks reached')
    v = urlsplit(url)
    f = v.netloc == h.headers.get('Host') and v.path.startswith('/media/') and media(v.path[7:])
    TASKS.append({'id': next(TASK_IDS), 'user': h.name, 'url': url, 'status': 'waiting', 'local_path': '',
                  'title': os.path.splitext(unquote(v.path.rstrip('/').rsplit('/', 1)[-1]))[0] or v.netloc,
                  'description': 'from ' + v.netloc, 'added_at': now(), 'acked': False,
                  'video_create_time': now(os.path.getmtime(f)) if f else ''})
    return {'': True}


def GET_tasks_sync(h, a):
    return {'': True, 'groups': [{'group_title': k, 'total': len(r), 'rows': r[:A.page],
                                  'has_more': len(r) > A.page} for k, r in h.groups().items()]}


def GET_tasks_more(h, a):
    return {'': True, 'rows': h.groups().get(h.q.get('title'), [])[A.page:]}


def POST_tasks_ack(h, a):
    ids = h.body().get('ids')
    if not isinstance(ids, list): return err('ids is not a list')
    for t in h.mine(): t['acked'] = t['acked'] or t['id'] in ids
    return {'': True}


def POST_task_delete(h, a):
    i = h.body().get('')
    t = [t for t in h.mine() if t['id'] == i]
    if t: TASKS.remove(t[0])
    return {'': bool(t)}


def GET_profile(h, a):
    return {'': True, 'profile': {'username': h.name, 'email': '', 'task_count': len(h.mine()),
                                  'max_tasks': A.max_tasks, 'premium_active': False, 'premium_until': '',
                                  'created_at': h.user['created']}}


def POST_change_password(h, a):
    b = h.body()
    n = b.get('new_password')
    e = ('old password is wrong' if b.get('old_password') != h.user['pw'] else
         'new password is empty' if not n or not isinstance(n, str) else
         'new passwords differ' if n != b.get('new_password2') else '')
    if not e: h.user['pw'] = n
    return {'': not e, 'error': e}


def POST_feedback(h, a):
    c = h.body().get('content')
    if not isinstance(c, str) or not c.strip(): return err('feedback is empty')
    FEEDBACK.append((h.name, now(), c))
    return {'': True}


def GET_my_invite(h, a):
    return {'code': hashlib.sha1(h.name.encode()).hexdigest()[:8].upper()}


def POST_query_submit(h, a):
    b = h.body()
    if not b.get('guid'): return err('guid is empty')
    QUERIES[str(b['guid'])] = b.get('url')
    return {'': True}


def GET_query_result(h, a):
    if h.q.get('guid') not in QUERIES: return err('unknown guid')
    t = [t for t in TASKS if t['url'] == QUERIES[h.q['guid']]]
    if not t: return {'': True, 'found': False, 'author': '', 'latest_video_time': ''}
    u = t[0]['user']  # the first to submit that link
    return {'': True, 'found': True, 'author': u, 'latest_video_time':
            max(x['video_create_time'] or x['added_at'] for x in TASKS if x['user'] == u)}


# Orders stay "pending" for good: this stand-in has no payment processing,
# so nothing ever marks an order paid.
def POST_payment_submit(h, a):
    ct = h.headers.get('Content-Type', '')
    if ct.startswith('multipart/form-data'):
        msg = BytesParser(policy=policy.HTTP).parsebytes(b'Content-Type: %s\r\n\r\n%s' % (ct.encode(), h.raw))
        parts = {p.get_param('name', header='content-disposition'): p for p in msg.iter_parts()}
        r = parts.get('receipt')
        data = r and r.get_filename() is not None and r.get_payload(decode=True)
        try: months = int(parts['plan'].get_payload(decode=True))
        except (KeyError, TypeError, ValueError): return err('plan is not a number', 'ok')
        if not data: return err('receipt is missing', 'ok')
        h.order(months, 0, receipt=data)
        return {'ok': True}
    b = h.body()
    if not b.get('product_no') or not b.get('card_pass'):
        return err('product_no and card_pass are required')
    return {'': True, 'order_id': h.order(0, b.get('amount') or 0, product_no=b['product_no'])}


def GET_payment_order_status(h, a):
    o = [o for o in ORDERS if str(o['id']) == a and o['user'] == h.name]
    return {'status': o[0]['status']} if o else ({'status': 'unknown'}, 404)


def GET_payment_my_orders(h, a):
    return {'': True, 'orders': [{k: o[k] for k in ORDER} for o in ORDERS if o['user'] == h.name]}


def GET_notifications_unread(h, a):
    return {'notifications': [{'title': t, 'content': c} for t, c, read in h.user['notes'] if not read]}


def POST_notifications_mark_read(h, a):
    for n in h.user['notes']: n[2] = True
    return {'': True}


def GET_admin_status(h, a):
    if not h.user['admin']: return err('admins only'), 403
    return {'': True, 'need_server_gui': False, 'pending_payments': len(pending()), 'server_gui_alive': False}


CALLS = {k: v for k, v in globals().items() if k.startswith(('GET_', 'POST_'))}


def main():
    global A
    ap = argparse.ArgumentParser(description=__doc__.split(';')[0])
    ap.add_argument('--host', default='127.0.0.1')
    ap.add_argument('--version', default='1.0')
    for o, d in ('port', 8000), ('page', 20), ('max-tasks', 50):
        ap.add_argument('--' + o, type=int, default=d)
    for o in 'user', 'admin', 'notice': ap.add_argument('--' + o, action='append', default=[])
    for o in 'media', 'apk': ap.add_argument('--' + o)
    A = ap.parse_args()
    for admin, specs in (False, A.user), (True, A.admin):
        for s in specs:
            name, sep, pw = s.partition(':')
            if not name or not sep: ap.error(f'expected NAME:PASSWORD, not {s!r}')
            USERS[name] = {'name': name, 'pw': pw, 'admin': admin, 'created': now(),
                           'notes': [[*n.partition(':')[::2], False] for n in A.notice]}
    srv = ThreadingHTTPServer((A.host, A.port), Handler)
    print(f'listening on http://{A.host}:{srv.server_address[1]}', flush=True)
    try: srv.serve_forever()
    except KeyboardInterrupt: pass


if __name__ == '__main__':
    main()
