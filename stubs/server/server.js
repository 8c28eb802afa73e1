// Stand-in for the app's backend WebSocket server, which can't be had here.
// Accepts a socket only with a token query parameter; takes {"action":"subscribe","channel":...} and
// {"action":"ping"}. Each line on standard input, "<channel> <one JSON notification>", goes to the
// sockets subscribed to that channel. PORT (default 8090) and the /ws path match the pom's ws.url.
const { WebSocketServer } = require('ws');
const readline = require('readline');

const port = Number(process.env.PORT || 8090);
const wss = new WebSocketServer({
  port,
  path: '/ws',
  verifyClient: ({ req }) => !!new URL(req.url, 'http://localhost').searchParams.get('token'),
});

wss.on('connection', (ws, req) => {
  ws.channels = new Set();
  console.error(`server: connected ${req.url}`);
  ws.on('message', (data) => {
    let msg;
    try { msg = JSON.parse(data); } catch { return; }
    if (msg.action === 'subscribe') {
      ws.channels.add(msg.channel);
      console.error(`server: subscribed ${msg.channel}`);
    } else if (msg.action === 'ping') {
      console.error('server: ping');
    }
  });
});

readline.createInterface({ input: process.stdin }).on('line', (line) => {
  const space = line.indexOf(' ');
  if (space < 0) return;
  const channel = line.slice(0, space);
  let sent = 0;
  wss.clients.forEach((ws) => {
    if (ws.channels.has(channel)) { ws.send(line.slice(space + 1)); sent++; }
  });
  console.error(`server: sent to ${sent} socket(s) on ${channel}`);
});

wss.on('listening', () => console.error(`server: listening on ws://localhost:${port}/ws`));
