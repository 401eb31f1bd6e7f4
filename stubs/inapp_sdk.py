"""Stand-in for the in-app SDK that Dev Scenario's library puts inside an app under test (not
part of Dev Scenario; see the README's "Stand-ins (stubs/)"). The stand-in adb hands it each
connection that reaches the app's SDK port through an `adb forward`. It answers HTTP:
  GET /status     {"package", "sdk", "port", "activity", "a11yConnected"} of the app
  GET /hierarchy  the current screen as a uiautomator dump
from the app's entry in device.json ("sdk", "boundPort", "activity", "a11yConnected").
"""
import json


def serve(conn, pkg, app, screen_xml):
    with conn:
        request = b''
        while b'\r\n\r\n' not in request:
            chunk = conn.recv(4096)
            if not chunk:
                return
            request += chunk
        path = request.split(b' ')[1].decode() if request.count(b' ') >= 2 else '/'
        status, body, kind = '200 OK', '', 'application/json'
        if path == '/status':
            body = json.dumps({'package': pkg, 'sdk': app.get('sdk', '1.0.0'), 'port': app.get('boundPort'),
                               'activity': app.get('activity'), 'a11yConnected': app.get('a11yConnected', True)})
        elif path == '/hierarchy':
            body, kind = screen_xml(), 'text/xml'
        else:
            status, body = '404 Not Found', json.dumps({'error': f'no such path: {path}'})
        data = body.encode()
        conn.sendall(f'HTTP/1.1 {status}\r\nContent-Type: {kind}\r\nContent-Length: {len(data)}\r\n'
                     f'Connection: close\r\n\r\n'.encode() + data)
