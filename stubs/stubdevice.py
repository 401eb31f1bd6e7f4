"""Shared part of the stand-ins in stubs/ (adb, ios): the device folders the tester writes and
each device's state. Not part of Dev Scenario; see the README's "Stand-ins (stubs/)".

Devices are the folders under $DEVTOOL_STUB_DEVICES (default: stubs/devices), one per serial:
  device.json       what the device is, e.g. {"platform": "android", "model": "Pixel 7",
                    "state": "device", "screen": "main", "apps": {...}} (every key optional)
  screens/NAME.*    its screens: NAME.xml (Android, a uiautomator dump) or NAME.json (iOS, a list
                    of elements), and NAME.png, the screenshot. An element with next="OTHER"
                    moves the device to screen OTHER when a tap lands on it.
The stand-ins keep state.json (current screen, back stack, running apps, forwards) and append
every command they get to commands.log in the device folder.
"""
import fcntl, json, os
from contextlib import contextmanager

HERE = os.path.dirname(os.path.realpath(__file__))
ROOT = os.environ.get('DEVTOOL_STUB_DEVICES') or os.path.join(HERE, 'devices')


def load(path, default):
    try:
        with open(path) as f:
            return json.load(f)
    except (OSError, ValueError):
        return default


def devices(platform):
    """(serial, folder, conf) of every device of [platform], sorted by serial."""
    found = []
    for serial in sorted(os.listdir(ROOT)) if os.path.isdir(ROOT) else []:
        folder = os.path.join(ROOT, serial)
        conf = load(os.path.join(folder, 'device.json'), {})
        if os.path.isdir(folder) and conf.get('platform', 'android') == platform:
            found.append((serial, folder, conf))
    return found


def find(serial, platform):
    return next(((f, c) for s, f, c in devices(platform) if s == serial), (None, None))


def log(folder, line):
    with open(os.path.join(folder, 'commands.log'), 'a') as f:
        f.write(line + '\n')


def read_state(folder):
    return load(os.path.join(folder, 'state.json'), {})


@contextmanager
def state(folder):
    """The device's state, locked for a read-modify-write and saved afterwards."""
    with open(os.path.join(folder, '.lock'), 'w') as lock:
        fcntl.flock(lock, fcntl.LOCK_EX)
        st = read_state(folder)
        yield st
        tmp = os.path.join(folder, 'state.json.tmp')
        with open(tmp, 'w') as f:
            json.dump(st, f)
        os.replace(tmp, os.path.join(folder, 'state.json'))


def screen(folder, conf, st, ext):
    """The file of the current screen with extension [ext]; the first screen is conf's "screen"
    or the first by name."""
    if not st.get('screen'):
        names = sorted(n.rsplit('.', 1)[0] for n in os.listdir(os.path.join(folder, 'screens')))
        st['screen'] = conf.get('screen') or (names[0] if names else 'none')
    return os.path.join(folder, 'screens', st['screen'] + ext)


def go(st, target):
    st.setdefault('back', []).append(st['screen'])
    st['screen'] = target


def back(st):
    if st.get('back'):
        st['screen'] = st['back'].pop()
