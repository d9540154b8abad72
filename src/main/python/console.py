"""Talks to an IPTV portal for the app: the handshake, stream links and programme guides.

The app calls these functions through Chaquopy. gtpfl makes the handshake and keeps the server,
its endpoint and its token for the calls that follow. A failing request raises, which the app
sees as a PyException. Runs on Python 3 and on Jython 2.7.
"""
import json

try:
    from urllib.parse import urlencode
    from urllib.request import Request, urlopen
except ImportError:  # Python 2.7 (Jython)
    from urllib import urlencode
    from urllib2 import Request, urlopen

# The headers of util.ApiService: the requests look as if they come from a set-top box.
HEADERS = {
    "X-User-Agent": "Model: MAG250; Link: WiFi",
    "User-Agent": "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) "
                  "MAG200 stbapp ver: 2 rev: 250 Safari/533.3",
    "Accept": "text/html,*/*",
}
# Endpoints relative to the saved server; the last one is for servers saved as .../stalker_portal.
ENDPOINTS = ("portal.php", "stalker_portal/server/load.php", "server/load.php")
TIMEOUT_SECONDS = 20

_server = {"url": None, "mac": None, "token": "", "endpoint": ""}


class RefusedError(Exception):
    """The portal answered the handshake without a token: it does not know the MAC."""


def _base(url):
    return url if url.endswith("/") else url + "/"


def _request(url, mac, endpoint, token, params):
    query = dict(params)
    query["JsHttpRequest"] = "1-xml"
    headers = dict(HEADERS)
    headers["Cookie"] = "mac=%s; stb_lang=en; timezone=GMT" % mac
    if token:
        headers["Authorization"] = "Bearer " + token
    response = urlopen(Request(_base(url) + endpoint + "?" + urlencode(sorted(query.items())),
                               headers=headers), timeout=TIMEOUT_SECONDS)
    try:
        return response.read().decode("utf-8")
    finally:
        response.close()


def _call(params):
    return _request(_server["url"], _server["mac"], _server["endpoint"], _server["token"], params)


def _handshake(url, mac, endpoint):
    js = json.loads(_request(url, mac, endpoint, "", {"type": "stb", "action": "handshake", "token": ""}))["js"]
    token = js.get("token") if isinstance(js, dict) else None
    if not token:
        raise RefusedError("the portal refused the MAC " + mac)
    return token


def gtpfl(url, mac):
    """Handshake with the portal at url, then get_profile; later calls go to this server."""
    error = None
    for endpoint in ENDPOINTS:
        try:
            token = _handshake(url, mac, endpoint)
        except RefusedError:
            raise
        except Exception as e:  # no portal at this endpoint: try the next one
            error = e
            continue
        _server.update(url=url, mac=mac, token=token, endpoint=endpoint)
        if not json.loads(_call({"type": "stb", "action": "get_profile", "hd": "1"}))["js"]:
            raise RefusedError("the portal has no profile for the MAC " + mac)
        return token
    raise error


def tkn():
    return _server["token"]


def ptl():
    return _server["endpoint"]


def _create_link(kind, cmd):
    return json.loads(_call({"type": kind, "action": "create_link", "cmd": cmd}))["js"]["cmd"]


def _use(url, mac):
    if _server["url"] is None or _base(url) != _base(_server["url"]) or mac != _server["mac"]:
        gtpfl(url, mac)


def gtchlurfrcmd(cmd):
    """The stream link of a live channel's cmd on the current server."""
    return _create_link("itv", cmd)


def gtmvfrcmd(cmd):
    """The stream link of a movie's cmd on the current server."""
    return _create_link("vod", cmd)


def gtchllnk(cmd, url, mac):
    """The stream link of a live channel's cmd on the given server."""
    _use(url, mac)
    return gtchlurfrcmd(cmd)


def gtmvlnk(cmd, url, mac):
    """The stream link of a movie's cmd on the given server."""
    _use(url, mac)
    return gtmvfrcmd(cmd)


def gtepg(ch_id, date, page):
    """One page of a channel's programmes for the date, as the portal's response text."""
    return _call({"type": "itv", "action": "get_simple_data_table", "ch_id": ch_id, "date": date, "p": page})


def gtepgfav(url, mac, ch_id, date, page):
    """gtepg on the given server."""
    _use(url, mac)
    return gtepg(ch_id, date, page)
