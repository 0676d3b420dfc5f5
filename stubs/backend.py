#!/usr/bin/env python3
"""Stand-in for the product's backend (registration service and sites), for running the app here.

Serves, from the data file beside it (data.json), the JSON POSTs the app makes, answered in the
{"d": ...} form it parses, and a one-line page for each site URL. Standard library only.
Usage: python3 stubs/backend.py [port]   (default 8089, the port assets/AppConfig names)
"""
import json
import os
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data.json')))
REGISTER = 'RegisterPage.svc/GetAppInfoByAppIdentifierNew'
API = 'Services/MRFGisMobileAPI.svc/'
SIMULATOR = 'Services/SpotSimulatorService.svc/'
tracks = []


def find_user(site, match):
    users = DATA['sites'][site]['users']
    return next((user for name, user in users.items() if match(name, user)), None)


def fault(code, message, result):
    return {'FaultMessage': {'Code': code, 'Message': message}, 'Result': result}


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body, kind='application/json'):
        data = body.encode()
        self.send_response(status)
        self.send_header('Content-Type', kind + '; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        site = self.path.strip('/')
        if site in DATA['sites']:
            self.reply(200, '<html><body>MRF Safety Lite: site %s</body></html>' % site, 'text/html')
        else:
            self.reply(404, 'not found', 'text/plain')

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
        path = self.path.lstrip('/')
        if path.endswith(REGISTER):
            test = path == 'test/' + REGISTER
            ident = body.get('AppIdentifier', '')
            site = DATA['apps'].get(ident)
            if site is None or ('test' in ident.lower()) != test:
                return self.reply(200, json.dumps({'d': 'null'}))
            url = 'http://%s/%s/' % (self.headers['Host'], site)
            return self.reply(200, json.dumps({'d': json.dumps({'Url': url})}))
        site, _, call = path.partition('/')
        if site not in DATA['sites']:
            return self.reply(404, 'not found', 'text/plain')
        result = self.answer(site, call, body)
        if result is None:
            return self.reply(404, 'not found', 'text/plain')
        self.reply(200, json.dumps({'d': json.dumps(result)}))

    def answer(self, site, call, body):
        if call == API + 'UserAuth':
            user = find_user(site, lambda name, user: name == body.get('username'))
            ok = user is not None and user['password'] == body.get('password')
            return {'stringToken': uuid.uuid4().hex if ok else ''}
        if call == SIMULATOR + 'JudgeSimulatorModule':
            user = find_user(site, lambda name, user: name == body.get('account'))
            return {'Result': bool(user and user['safety'])}
        if call == SIMULATOR + 'GetUserByAccount':
            user = find_user(site, lambda name, user: name == body.get('account'))
            return {'user': user and {'Account': user['account'], 'LoginName': user['loginName']}}
        if call == SIMULATOR + 'InitializeSimulator':
            position = json.loads(body['positionObj'])
            user = find_user(site, lambda name, user: user['account'] == position['messengerId'])
            if user is None:
                return fault(0, 'Unknown messenger ' + position['messengerId'], None)
            print('initialize', site, json.dumps(position), flush=True)
            device = user.get('device')
            return fault(1, '', device and json.dumps(device))
        if call == SIMULATOR + 'TrackSimulator':
            message = json.loads(body['messageObj'])
            tracks.append(message)
            print('track', site, json.dumps(message), flush=True)
            return fault(1, '', True)
        if call == DATA['alarmPath']:
            account = next(iter(body.values()), None)
            user = find_user(site, lambda name, user: user['account'] == account)
            alarm = user and user.get('alarm')
            return fault(1, '', json.dumps(alarm)) if alarm else fault(0, 'No alarm', None)
        return None


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('backend stand-in on http://localhost:%d/' % port, flush=True)
    server.serve_forever()
