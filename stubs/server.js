// Stand-in of the game's server, for running and testing the app on this machine; not part of the
// app. It follows ../shared/PROTOCOL.md: the HTTP paths (accounts, notifications, profiles) and the
// socket.io events of the multiplayer games, on one port, with everything kept in memory.
// Start: node server.js (PORT, default 8765, must match the app's R.string.app_main_link).
// Tests start it themselves (src/test/.../StandIn.java).
'use strict';

const http = require('http');
const crypto = require('crypto');
const path = require('path');
const fs = require('fs');

const PORT = Number(process.env.PORT || 8765);
const GAME_ID_LENGTH = 6;
const MAX_PLAYERS = 22;
const BALLS_PER_OVER = 6;
// Plain data, read at each request; NOTIFICATIONS names another file.
const NOTIFICATIONS = process.env.NOTIFICATIONS || path.join(__dirname, 'notifications.json');

const users = new Map(); // username -> {username, fullName, salt, passwordHash, stats}
const tokens = new Map(); // authToken -> username
const games = new Map(); // gameID -> game

// ---------- accounts over HTTP ----------

function hashPassword(salt, password) {
  return crypto.createHash('sha256').update(salt + ':' + password).digest('hex');
}

function newToken(username) {
  const token = crypto.randomBytes(24).toString('hex');
  tokens.set(token, username);
  return token;
}

function newStats() {
  return { matchesPlayed: 0, matchesWon: 0, matchesLost: 0, matchesDrawn: 0, matchesHosted: 0,
    matchesCaptained: 0, runsScored: 0, wicketsTaken: 0 };
}

function has(body, ...keys) {
  return keys.every((key) => typeof body[key] === 'string' && body[key] !== '');
}

function fail(error) {
  return { success: false, error };
}

function ok(fields) {
  return Object.assign({ success: true, error: '' }, fields);
}

function loggedIn(user) {
  return ok({ username: user.username, fullName: user.fullName, passwordHash: user.passwordHash,
    authToken: newToken(user.username) });
}

const routes = {
  '/register'(body) {
    if (!has(body, 'username', 'password', 'fullName')) return fail('incompleteData');
    if (users.has(body.username)) return fail('username');
    const salt = crypto.randomBytes(8).toString('hex');
    const user = { username: body.username, fullName: body.fullName, salt,
      passwordHash: hashPassword(salt, body.password), stats: newStats() };
    users.set(user.username, user);
    return loggedIn(user);
  },

  '/login'(body) {
    if (!has(body, 'username') || !(has(body, 'password') || has(body, 'passwordHash'))) {
      return fail('incompleteData');
    }
    const user = users.get(body.username);
    if (!user) return fail('username');
    if (has(body, 'password')) {
      if (hashPassword(user.salt, body.password) !== user.passwordHash) return fail('password');
    } else if (body.passwordHash !== user.passwordHash) {
      return fail('passwordHash');
    }
    return loggedIn(user);
  },

  '/getNotifications'() {
    return ok({ notifications: JSON.parse(fs.readFileSync(NOTIFICATIONS, 'utf8')) });
  },

  '/userVsBotGame'(body) {
    if (!has(body, 'authToken')) return fail('incompleteData');
    return tokens.has(body.authToken) ? ok({}) : fail('authToken');
  },

  '/userDetails'(body) {
    if (!has(body, 'username', 'otherUsername', 'authToken')) return fail('incompleteData');
    if (!users.has(body.username)) return fail('username');
    if (tokens.get(body.authToken) !== body.username) return fail('authToken');
    const other = users.get(body.otherUsername);
    if (!other) return fail('otherUsername');
    return ok(Object.assign({ username: other.username, fullName: other.fullName }, other.stats));
  },

  '/updateFullName'(body) {
    if (!has(body, 'username', 'authToken', 'newFullName')) return fail('incompleteData');
    const user = users.get(body.username);
    if (!user) return fail('username');
    if (tokens.get(body.authToken) !== body.username) return fail('authToken');
    user.fullName = body.newFullName;
    return ok({});
  },
};

const server = http.createServer((req, res) => {
  const route = routes[req.url];
  if (req.method !== 'POST' || !route) {
    res.writeHead(404).end();
    return;
  }
  let text = '';
  req.setEncoding('utf8');
  req.on('data', (chunk) => { text += chunk; });
  req.on('end', () => {
    let body = {};
    try {
      if (text && (req.headers['content-type'] || '').startsWith('application/json')) body = JSON.parse(text);
    } catch (e) {
      body = {};
    }
    const reply = JSON.stringify(body && typeof body === 'object' ? route(body) : fail('incompleteData'));
    res.writeHead(200, { 'Content-Type': 'application/json; charset=utf-8' }).end(reply);
  });
});

// ---------- multiplayer games over socket.io ----------

const io = require('socket.io')(server);

function player(game, username) {
  const user = users.get(username);
  const p = { username, fullName: user ? user.fullName : username };
  if (game.bots.has(username)) p.isBot = true;
  return p;
}

function newGameID() {
  const letters = 'ABCDEFGHJKLMNPQRSTUVWXYZ23456789';
  let id;
  do {
    id = '';
    for (let i = 0; i < GAME_ID_LENGTH; i++) id += letters[crypto.randomInt(letters.length)];
  } while (games.has(id));
  return id;
}

function lobbyDetails(game) {
  return { gameID: game.gameID, host: game.host, players: game.players.map((u) => player(game, u)) };
}

function teamOf(game, username) {
  if (game.teams.teamA.includes(username)) return 'teamA';
  if (game.teams.teamB.includes(username)) return 'teamB';
  return null;
}

function other(team) {
  return team === 'teamA' ? 'teamB' : 'teamA';
}

function captains(game) {
  return { teamA: player(game, game.captains.teamA), teamB: player(game, game.captains.teamB) };
}

function endGame(game) {
  games.delete(game.gameID);
  for (const socket of game.sockets.values()) socket.game = null;
}

function randomNumber() {
  return crypto.randomInt(1, 7);
}

/** Bots pick at once for the ball now being played. */
function botsPick(game) {
  const m = game.match;
  if (!m) return;
  if (game.bots.has(m.batsman) && m.batsmanNum == null) m.batsmanNum = randomNumber();
  if (game.bots.has(m.bowler) && m.bowlerNum == null) m.bowlerNum = randomNumber();
  if (m.batsmanNum != null && m.bowlerNum != null) playBall(game);
}

function startInnings(game, battingTeam) {
  const m = game.match;
  m.battingTeam = battingTeam;
  m.battingOrder = game.lineups[battingTeam].batting;
  m.bowlingOrder = game.lineups[other(battingTeam)].bowling;
  m.batsmanIndex = 0;
  m.bowlerIndex = 0;
  m.balls = 0;
  m.batsman = m.battingOrder[0];
  m.bowler = m.bowlingOrder[0];
}

function playBall(game) {
  const m = game.match;
  const batting = m.battingTeam;
  const bowling = other(batting);
  const update = { batsmanNum: m.batsmanNum, bowlerNum: m.bowlerNum };
  m.batsmanNum = m.bowlerNum = null;
  m.balls++;

  if (update.batsmanNum === update.bowlerNum) {
    update.batsmanOut = true;
    m.wickets[bowling]++;
    m.wickets[m.bowler] = (m.wickets[m.bowler] || 0) + 1;
    m.batsmanIndex++;
  } else {
    m.runs[batting] += update.batsmanNum;
    m.runs[m.batsman] = (m.runs[m.batsman] || 0) + update.batsmanNum;
  }

  const allOut = m.batsmanIndex >= m.battingOrder.length;
  if (m.innings === 2 && (m.runs[batting] > m.runs[bowling] || allOut)) {
    update.gameOver = true;
    if (m.runs.teamA === m.runs.teamB) update.draw = true;
    else update.winner = m.runs.teamA > m.runs.teamB ? 'teamA' : 'teamB';
  } else if (allOut) {
    update.inningChange = true;
    m.innings = 2;
    startInnings(game, bowling);
  } else {
    if (update.batsmanOut) m.batsman = m.battingOrder[m.batsmanIndex];
    if (m.balls === BALLS_PER_OVER) {
      m.balls = 0;
      m.bowlerIndex = (m.bowlerIndex + 1) % m.bowlingOrder.length;
      const next = m.bowlingOrder[m.bowlerIndex];
      if (next !== m.bowler) update.overFinished = true;
      m.bowler = next;
    }
  }

  Object.assign(update, { batsman: player(game, m.batsman), bowler: player(game, m.bowler),
    currentBattingTeam: m.battingTeam, runs: m.runs, wickets: m.wickets });
  if (update.gameOver) {
    Object.assign(update, {
      teamA: game.teams.teamA.map((u) => player(game, u)),
      teamB: game.teams.teamB.map((u) => player(game, u)),
      captains: captains(game), botData: [...game.bots] });
    saveTotals(game, update);
    endGame(game);
  }
  io.to(game.gameID).emit('matchUpdate', update);
  if (!update.gameOver) botsPick(game);
}

function saveTotals(game, result) {
  const m = game.match;
  for (const team of ['teamA', 'teamB']) {
    for (const username of game.teams[team]) {
      const user = users.get(username);
      if (!user) continue;
      const s = user.stats;
      s.matchesPlayed++;
      if (result.draw) s.matchesDrawn++;
      else if (result.winner === team) s.matchesWon++;
      else s.matchesLost++;
      if (game.host === username) s.matchesHosted++;
      if (game.captains[team] === username) s.matchesCaptained++;
      s.runsScored += m.runs[username] || 0;
      s.wicketsTaken += m.wickets[username] || 0;
    }
  }
}

/** The game and username of a request whose token belongs to this socket's player. */
function sender(socket, data) {
  const game = socket.game;
  if (!game || !data || tokens.get(data.authToken) !== socket.username) return null;
  return { game, username: socket.username };
}

function onEvent(socket, event, handler) {
  socket.on(event, (data, ack) => {
    try {
      handler(data || {}, typeof ack === 'function' ? ack : () => {});
    } catch (e) {
      console.error(event, e);
    }
  });
}

io.on('connection', (socket) => {
  socket.game = null;

  function enter(data, ack, hosting) {
    if (!has(data, 'username', 'authToken') || (!hosting && !has(data, 'gameID'))) return ack(fail('incompleteData'));
    const username = tokens.get(data.authToken);
    if (!username) return ack(fail('authToken'));
    if (username !== data.username) return ack(fail('username'));
    if (socket.game) return ack(fail(socket.game.host === username ? 'alreadyHosting' : 'alreadyPlaying'));
    for (const g of games.values()) {
      if (g.players.includes(username)) return ack(fail('alreadyPlaying'));
    }
    let game;
    if (hosting) {
      game = { gameID: newGameID(), host: username, players: [], sockets: new Map(), bots: new Set(),
        confirmed: false, captains: null, teams: { teamA: [], teamB: [] }, lineups: null,
        lineupsConfirmed: new Set(), match: null };
      games.set(game.gameID, game);
    } else {
      game = games.get(data.gameID);
      if (!game || game.confirmed) return ack(fail('gameID'));
      if (game.players.length >= MAX_PLAYERS) return ack(fail('playersOverflow'));
      socket.to(game.gameID).emit('playerJoined', player(game, username));
    }
    game.players.push(username);
    game.sockets.set(username, socket);
    socket.game = game;
    socket.username = username;
    socket.join(game.gameID);
    ack(ok({ gameDetails: lobbyDetails(game) }));
  }

  onEvent(socket, 'hostGame', (data, ack) => enter(data, ack, true));
  onEvent(socket, 'joinGame', (data, ack) => enter(data, ack, false));
  onEvent(socket, 'heartbeat', () => {});

  onEvent(socket, 'confirmPlayers', (data, ack) => {
    const s = sender(socket, data);
    if (!s || s.game.host !== s.username || s.game.confirmed) return ack(fail('incompleteData'));
    if (s.game.players.length < 2) return ack(fail('playersUnderflow'));
    s.game.confirmed = true;
    ack(ok({ gameDetails: lobbyDetails(s.game) }));
    socket.to(s.game.gameID).emit('hostConfirmedPlayers', lobbyDetails(s.game));
  });

  onEvent(socket, 'selectCaptain', (data) => {
    const s = sender(socket, data);
    const chosen = data.player && data.player.username;
    if (!s || s.game.host !== s.username || !s.game.confirmed || s.game.captains
        || chosen === s.username || !s.game.players.includes(chosen)) {
      socket.emit('selectCaptainResponse', fail('incompleteData'));
      return;
    }
    const game = s.game;
    game.captains = { teamA: game.host, teamB: chosen };
    game.teams = { teamA: [game.host], teamB: [chosen] };
    socket.emit('selectCaptainResponse', ok({ captains: captains(game) }));
    socket.to(game.gameID).emit('hostSelectedCaptains', captains(game));
  });

  onEvent(socket, 'playerToTeam', (data) => {
    const s = sender(socket, data);
    const username = data.player && data.player.username;
    if (!s || s.game.host !== s.username || !s.game.captains || s.game.lineups
        || !['teamA', 'teamB'].includes(data.team) || !s.game.players.includes(username)
        || teamOf(s.game, username)) return;
    s.game.teams[data.team].push(username);
    socket.to(s.game.gameID).emit('playerToTeam', { player: player(s.game, username), team: data.team });
  });

  onEvent(socket, 'confirmTeams', (data, ack) => {
    const s = sender(socket, data);
    if (!s || s.game.host !== s.username || !s.game.captains || s.game.lineups
        || s.game.players.some((u) => !teamOf(s.game, u))) return ack(fail('incompleteData'));
    const game = s.game;
    game.lineups = { teamA: { batting: [], bowling: [] }, teamB: { batting: [], bowling: [] } };
    ack(ok({}));
    for (const username of game.players) {
      const team = teamOf(game, username);
      const mates = game.teams[team];
      game.sockets.get(username).emit('hostConfirmedTeams', { gameID: game.gameID, team,
        captain: player(game, game.captains[team]), players: mates.map((u) => player(game, u)),
        bots: mates.filter((u) => game.bots.has(u)) });
    }
  });

  onEvent(socket, 'playerToLineup', (data) => {
    const s = sender(socket, data);
    if (!s || !s.game.lineups || s.game.lineupsConfirmed.size === 2) return;
    const game = s.game;
    const team = teamOf(game, s.username);
    const username = data.player && data.player.username;
    const lineup = game.lineups[team][data.lineup];
    if (game.captains[team] !== s.username || !lineup || teamOf(game, username) !== team
        || lineup.includes(username)) return;
    lineup.push(username);
    for (const mate of game.teams[team]) {
      if (mate !== s.username) {
        game.sockets.get(mate).emit('playerToLineup', { player: player(game, username), lineup: data.lineup });
      }
    }
  });

  onEvent(socket, 'confirmLineups', (data) => {
    const s = sender(socket, data);
    if (!s || !s.game.lineups) return;
    const game = s.game;
    const team = teamOf(game, s.username);
    if (game.captains[team] !== s.username) return;
    // Players the captain left out follow in team order.
    for (const lineup of ['batting', 'bowling']) {
      for (const u of game.teams[team]) {
        if (!game.lineups[team][lineup].includes(u)) game.lineups[team][lineup].push(u);
      }
    }
    game.lineupsConfirmed.add(team);
    if (game.lineupsConfirmed.size === 2 && !game.toss) {
      game.toss = {};
      io.to(game.gameID).emit('beginToss', { gameID: game.gameID, host: game.host, captains: captains(game) });
    }
  });

  onEvent(socket, 'tossCoinFace', (data) => {
    const s = sender(socket, data);
    if (!s || s.game.host !== s.username || !s.game.toss || s.game.toss.winner
        || !['heads', 'tails'].includes(data.coinFace)) return;
    const game = s.game;
    const face = crypto.randomInt(2) === 0 ? 'heads' : 'tails';
    game.toss.winner = face === data.coinFace ? 'teamA' : 'teamB';
    io.to(game.gameID).emit('tossResult', { team: game.toss.winner, coinFace: face,
      winner: player(game, game.captains[game.toss.winner]) });
  });

  onEvent(socket, 'selectBatBall', (data) => {
    const s = sender(socket, data);
    if (!s || !s.game.toss || !s.game.toss.winner || s.game.match
        || s.game.captains[s.game.toss.winner] !== s.username
        || !['batting', 'bowling'].includes(data.choice)) return;
    const game = s.game;
    game.match = { innings: 1, runs: { teamA: 0, teamB: 0 }, wickets: { teamA: 0, teamB: 0 },
      batsmanNum: null, bowlerNum: null };
    startInnings(game, data.choice === 'batting' ? game.toss.winner : other(game.toss.winner));
    const m = game.match;
    io.to(game.gameID).emit('beginGame', { batsman: player(game, m.batsman), bowler: player(game, m.bowler),
      currentBattingTeam: m.battingTeam });
    botsPick(game);
  });

  onEvent(socket, 'handNumberSelection', (data) => {
    const s = sender(socket, data);
    const m = s && s.game.match;
    const number = data.numberSelected;
    if (!m || !Number.isInteger(number) || number < 1 || number > 6) return;
    if (s.username === m.batsman && m.batsmanNum == null) m.batsmanNum = number;
    else if (s.username === m.bowler && m.bowlerNum == null) m.bowlerNum = number;
    else return;
    botsPick(s.game);
  });

  socket.on('disconnect', () => {
    const g = socket.game;
    const username = socket.username;
    if (!g || g.sockets.get(username) !== socket) return;
    if (username === g.host) {
      io.to(g.gameID).emit('hostOffline');
      endGame(g);
    } else if (!g.confirmed) {
      g.players = g.players.filter((u) => u !== username);
      g.sockets.delete(username);
      io.to(g.gameID).emit('playerLeft', { username });
    } else if (g.captains && (g.captains.teamA === username || g.captains.teamB === username)) {
      io.to(g.gameID).emit('captainOffline');
      endGame(g);
    } else {
      g.bots.add(username);
      io.to(g.gameID).emit('playerToBot', player(g, username));
      botsPick(g);
    }
  });
});

server.listen(PORT, () => console.log('stand-in game server on port ' + PORT));
