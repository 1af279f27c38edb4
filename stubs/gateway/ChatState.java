// Stands in for the chat gateway's service side: accounts, contacts, presence, rooms, group chats and
// message routing, all in memory. The outside services are plain stand-ins here: the MSN and Yahoo!
// networks, telephony (rates, callback, SMS, activation-code SMS printed on the console) and payments
// (always unpaid).
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import unnamed.Notice;
import unnamed.Packet;

final class ChatState
{
	/** One client's session: a socket (out != null) or an HTTP session whose pushes wait for the next poll. */
	static final class Session
	{
		final String id;
		final OutputStream out;
		final Runnable closer;
		final List<Packet> queue = new ArrayList<>();
		Account user;
		String loginName, challenge;
		boolean handling, ended;
		long lastSeen = System.currentTimeMillis();

		Session(String id, OutputStream out, Runnable closer)
		{
			this.id = id;
			this.out = out;
			this.closer = closer;
		}

		// a socket session writes pushes at once, except while its own request is handled (they follow the reply)
		synchronized void push(Packet p)
		{
			queue.add(p);
			if (out != null && !handling) flush();
		}

		private void flush()
		{
			try
			{
				for (Packet p : queue) p.write(out);
			}
			catch (IOException e) {}
			queue.clear();
		}

		synchronized void begin()
		{
			handling = true;
		}

		// writes a request's replies, then the pushes queued meanwhile (socket sessions)
		synchronized void reply(List<Packet> replies)
		{
			handling = false;
			queue.addAll(0, replies);
			flush();
		}

		synchronized List<Packet> drain()
		{
			List<Packet> all = new ArrayList<>(queue);
			queue.clear();
			return all;
		}

		void close()
		{
			synchronized (this)
			{
				if (out == null || handling) return; // the transport closes after its reply
				flush();
			}
			closer.run();
		}
	}

	static final class Account
	{
		String name, password, phone, announcement, code, msnUser, msnPass, yahooUser, yahooPass;
		int credit;
		boolean activated, msnOn, yahooOn; // msnOn, yahooOn: signed in to MSN, Yahoo! (206 with saved details)
		byte presence = 1;
		Session session;
		final List<Group> groups = new ArrayList<>();
		final List<Contact> contacts = new ArrayList<>();
		final Set<String> blocked = new LinkedHashSet<>(), sharesWith = new HashSet<>();
		final List<Packet> waiting = new ArrayList<>(); // contact requests made while signed out
	}

	static final class Group
	{
		int id;
		String name;
	}

	static final class Contact
	{
		int id, group;
		String name, phone, user, msn, yahoo;
	}

	static final class Room
	{
		String name;
		int capacity;
		final Set<String> members = new LinkedHashSet<>();
	}

	private static final int PAGE = 5;
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Room> rooms = new LinkedHashMap<>();
	private final Map<String, Set<String>> groupChats = new HashMap<>();
	private final Map<String, Session> sessions = new HashMap<>(); // HTTP sessions by id
	private final Random random = new Random();
	private int nextId = 1, nextChat = 1;

	//function: ChatState - loads the seed file (user, contact, group and room lines; '#' comments)
	ChatState(Path seed) throws IOException
	{
		for (String line : Files.readAllLines(seed))
		{
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] w = line.split("\\s+", 7);
			switch (w[0])
			{
				case "user" -> {
					Account a = addAccount(w[1], w[2], w[3]);
					a.credit = Integer.parseInt(w[4]);
					a.activated = w[5].equals("1");
					a.announcement = w.length > 6 ? w[6] : null;
					if (!a.activated) newCode(a);
				}
				case "group" -> addGroup(account(w[1]), line.split("\\s+", 3)[2]);
				case "contact" -> {
					Account a = account(w[1]);
					Contact c = new Contact();
					c.id = nextId++;
					c.group = a.groups.get(0).id;
					c.name = c.user = account(w[2]).name;
					a.contacts.add(c);
				}
				case "room" -> addRoom(w[1], Integer.parseInt(w[2]));
				default -> throw new IOException("bad seed line: " + line);
			}
		}
	}

	// ---- transport entry points -------------------------------------------------------------------

	synchronized Session socketSession(OutputStream out, Runnable closer)
	{
		return new Session(newId(), out, closer);
	}

	//function: http - one HTTP request: an empty body polls the session's pushes, else each packet is answered
	synchronized byte[] http(String sid, byte[] body)
	{
		Session s = sessions.get(sid);
		if (s != null) s.lastSeen = System.currentTimeMillis();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (body.length == 0)
		{
			if (s == null) return new byte[0];
			for (Packet p : s.drain()) out.writeBytes(p.toBytes());
			if (s.ended) sessions.remove(sid);
			return out.toByteArray();
		}
		if (s == null) s = new Session(sid, null, null); // no session: only requests that need none can work
		try
		{
			for (Packet p : Packet.fromBytes(body))
			{
				for (Packet r : handle(s, p)) out.writeBytes(r.toBytes());
			}
		}
		catch (IOException e)
		{
			out.writeBytes(err("Paket rusak.").toBytes());
		}
		return out.toByteArray();
	}

	//function: closed - a socket went away: its session ends
	synchronized void closed(Session s)
	{
		end(s, true);
	}

	//function: expire - ends HTTP sessions that stopped polling
	synchronized void expire(long idleMillis)
	{
		long now = System.currentTimeMillis();
		for (Iterator<Session> it = sessions.values().iterator(); it.hasNext();)
		{
			Session s = it.next();
			if (now - s.lastSeen < idleMillis) continue;
			end(s, true);
			it.remove();
		}
	}

	// ---- console commands ------------------------------------------------------------------------

	synchronized boolean alert(String user, String text)
	{
		Account a = account(user);
		if (a == null || a.session == null) return false;
		a.session.push(pk(5, 2, text));
		return true;
	}

	synchronized boolean disconnect(String user)
	{
		Account a = account(user);
		if (a == null || a.session == null) return false;
		Session s = a.session;
		s.push(pk(301, 1, "Kamu diputus oleh server."));
		end(s, true);
		return true;
	}

	synchronized String activationCode(String user)
	{
		Account a = account(user);
		return a == null ? null : a.code;
	}

	// ---- requests --------------------------------------------------------------------------------

	//function: handle - answers one request; the replies carry its id, pushes go through the sessions
	synchronized List<Packet> handle(Session s, Packet p)
	{
		List<Packet> out = new ArrayList<>();
		Account me = s.user;
		int t = p.type;
		boolean open = t == 2 || t == 7 || t == 100 || t == 904 || t == 200 || t == 202;
		if (me == null && !open)
		{
			out.add(err("Kamu belum login."));
		}
		else
		{
			switch (t)
			{
				case 2 -> out.add(pk(3));
				case 7 -> out.add(pk(6, 1, help(num(p, 1, 0))));
				case 100 -> out.add(register(p));
				case 904 -> out.add(forgot(str(p, 2)));
				case 200 -> out.add(loginStart(s, str(p, 5)));
				case 202 -> out.add(login(s, p.getInteger((short) 1)));
				case 204 -> out.add(activate(me, str(p, 1)));
				case 205 -> out.add(resend(me, str(p, 1)));
				case 206 -> {
					int net = num(p, 1, 0);
					boolean saved = net == 2 ? me.msnUser != null : net == 4 && me.yahooUser != null;
					String name = net == 2 ? "MSN" : net == 4 ? "Yahoo!" : "IM";
					out.add(ok("Menghubungkan ke " + name + "..."));
					s.push(pk(207, 1, (byte) net, 2, (byte) (saved ? 1 : 0), 3, saved
							? "Kamu masuk ke " + name + " sebagai " + (net == 2 ? me.msnUser : me.yahooUser) + "."
							: "Detail " + name + " belum disimpan."));
					if (saved) imPresence(me, net, true);
				}
				case 302 -> {
					imPresence(me, num(p, 1, 0), false);
					out.add(ok("Keluar dari IM."));
				}
				case 300 -> {
					out.add(ok("Sampai jumpa."));
					end(s, true);
				}
				case 400 -> {
					for (Group g : me.groups) out.add(pk(401, 1, g.id, 2, g.name));
					for (Contact c : me.contacts) out.add(contactPacket(me, c));
					out.add(pk(403));
				}
				case 405, 407 -> out.add(saveContact(me, p));
				case 406 -> {
					Contact c = contact(me, p.getInteger((short) 1));
					if (c == null) out.add(err("Kontak tidak ditemukan."));
					else
					{
						me.contacts.remove(c);
						out.add(ok("Kontak dihapus."));
					}
				}
				case 408 -> {
					String name = str(p, 2);
					if (name == null) out.add(err("Nama group kosong."));
					else
					{
						Group g = addGroup(me, name);
						out.add(pk(401, 1, g.id, 2, g.name));
					}
				}
				case 409 -> {
					Group g = group(me, p.getInteger((short) 1));
					if (g == null) out.add(err("Group tidak ditemukan."));
					else if (me.groups.size() == 1) out.add(err("Group terakhir tidak bisa dihapus."));
					else if (me.contacts.stream().anyMatch(c -> c.group == g.id)) out.add(err("Group masih berisi kontak."));
					else
					{
						me.groups.remove(g);
						out.add(ok("Group dihapus."));
					}
				}
				case 410 -> {
					Group g = group(me, p.getInteger((short) 1));
					String name = str(p, 2);
					if (g == null || name == null) out.add(err("Group tidak ditemukan."));
					else
					{
						g.name = name;
						out.add(ok("Nama group diganti."));
					}
				}
				case 411 -> {
					Contact c = contact(me, p.getInteger((short) 1));
					Group g = group(me, p.getInteger((short) 2));
					if (c == null || g == null) out.add(err("Kontak atau group tidak ditemukan."));
					else
					{
						c.group = g.id;
						out.add(ok("Kontak dipindah ke " + g.name + "."));
					}
				}
				case 413 -> out.add(accept(me, p));
				case 414 -> out.add(ok("Permintaan ditolak."));
				case 415 -> out.add(pk(416, 2, names(me.blocked)));
				case 417 -> {
					Account u = account(str(p, 1));
					if (u == null) out.add(err("User tidak ditemukan."));
					else if (num(p, 2, 2) == 2)
					{
						me.blocked.add(u.name);
						out.add(ok(u.name + " diblok."));
					}
					else
					{
						me.blocked.remove(u.name);
						out.add(ok(u.name + " tidak diblok lagi."));
					}
				}
				case 500 -> out.add(message(me, p));
				case 600 -> {
					me.presence = (byte) num(p, 1, 1);
					presence(me);
					out.add(ok("Status diubah."));
				}
				case 700 -> roomList(out, str(p, 1), num(p, 2, 1), p.getString((short) 3));
				case 703 -> {
					Room r = rooms.get(String.valueOf(str(p, 1)).toLowerCase());
					out.add(r == null ? err("Room " + str(p, 1) + " tidak ditemukan.") : join(me, r));
				}
				case 705 -> {
					String name = str(p, 1);
					if (name == null || name.contains(";")) out.add(err("Nama room tidak boleh kosong atau berisi ';'."));
					else if (rooms.containsKey(name.toLowerCase())) out.add(err("Room " + name + " sudah ada."));
					else out.add(join(me, addRoom(name, 25)));
				}
				case 704 -> {
					Room r = rooms.get(String.valueOf(str(p, 1)).toLowerCase());
					if (r != null) leaveRoom(r, me.name, me.name + " keluar dari room.");
					out.add(ok("Kamu keluar dari room."));
				}
				case 706 -> {
					Room r = rooms.get(String.valueOf(str(p, 1)).toLowerCase());
					Account u = account(str(p, 2));
					if (r == null || !r.members.contains(me.name)) out.add(err("Kamu tidak ada di room ini."));
					else if (u == null || u == me || !r.members.contains(u.name)) out.add(err(str(p, 2) + " tidak ada di room ini."));
					else
					{
						Packet msg = roomMessage(r, "system", u.name + " ditendang dari room oleh " + me.name + ".");
						push(u, msg);
						leaveRoom(r, u.name, null);
						tell(r.members, null, msg);
						out.add(ok(u.name + " ditendang."));
					}
				}
				case 707 -> {
					Room r = rooms.get(String.valueOf(str(p, 1)).toLowerCase());
					out.add(r == null ? err("Room tidak ditemukan.") : pk(708, 1, r.name, 2, names(r.members)));
				}
				case 751 -> out.add(newGroupChat(me, account(str(p, 1)), account(str(p, 2))));
				case 752 -> out.add(invite(me, str(p, 1), account(str(p, 2))));
				case 753 -> {
					Set<String> chat = groupChats.get(str(p, 1));
					if (chat != null) leaveChat(str(p, 1), chat, me.name);
					out.add(ok("Kamu keluar dari group chat."));
				}
				case 754 -> {
					Set<String> chat = groupChats.get(str(p, 1));
					out.add(chat == null ? err("Group chat tidak ditemukan.") : pk(755, 1, str(p, 1), 2, names(chat)));
				}
				case 800 -> out.add(call(me, str(p, 1), str(p, 2), num(p, 4, 0)));
				case 900 -> {
					String phone = str(p, 1);
					if (phone == null) out.add(err("Nomor HP kosong."));
					else
					{
						System.out.println("SMS to " + phone + ": " + str(p, 2) + " (" + me.name + ") mengajak kamu chatting.");
						out.add(ok("Undangan dikirim ke " + phone + "."));
					}
				}
				case 901 -> out.add(pk(902, 1, money(me.credit)));
				case 903 -> out.add(num(p, 2, 0) == 5
						? err("Voucher " + str(p, 9) + " tidak diterima: belum dibayar.")
						: err("Pembayaran ini tidak tersedia."));
				case 905 -> out.add(pk(906, 15, me.msnUser, 16, me.msnPass, 18, me.yahooUser, 19, me.yahooPass));
				case 907 -> {
					if (p.getString((short) 15) != null) me.msnUser = str(p, 15);
					if (p.getString((short) 16) != null) me.msnPass = str(p, 16);
					if (p.getString((short) 18) != null) me.yahooUser = str(p, 18);
					if (p.getString((short) 19) != null) me.yahooPass = str(p, 19);
					out.add(ok("Detail IM disimpan."));
				}
				case 908 -> {
					String old = p.getString((short) 1), neu = str(p, 2);
					if (old == null || !old.equalsIgnoreCase(me.password)) out.add(err("Password lama salah."));
					else if (neu == null) out.add(err("Password baru kosong."));
					else
					{
						me.password = neu;
						out.add(ok("Password diubah."));
					}
				}
				case 909 -> out.add(transfer(me, account(str(p, 1)), num(p, 2, 0), num(p, 3, 1)));
				default -> out.add(err("Permintaan " + t + " tidak dikenal."));
			}
		}
		for (Packet r : out) r.id = p.id;
		return out;
	}

	private Packet register(Packet p)
	{
		String name = str(p, 2), password = str(p, 3), phone = str(p, 4);
		if (name == null || password == null || phone == null) return err("Username, password dan nomor HP harus diisi.");
		if (!name.matches("[A-Za-z0-9._]{3,20}")) return err("Username 3-20 huruf, angka, titik atau garis bawah.");
		if (account(name) != null) return err("Username " + name + " sudah dipakai.");
		if (byPhone(phone) != null) return err("Nomor HP " + phone + " sudah terdaftar.");
		Account a = addAccount(name, password, phone);
		newCode(a);
		return ok("Registrasi sukses. Kode aktivasi dikirim lewat SMS ke " + phone + ".");
	}

	private Packet forgot(String phone)
	{
		Account a = byPhone(phone);
		if (a == null) return err("Nomor HP tidak terdaftar.");
		System.out.println("SMS to " + a.phone + ": password " + a.name + " adalah " + a.password);
		return ok("Password dikirim lewat SMS ke " + a.phone + ".");
	}

	// 200: over HTTP each login gets a new session; a socket is its own session
	private Packet loginStart(Session s, String name)
	{
		if (s.out == null)
		{
			s = new Session(newId(), null, null);
			sessions.put(s.id, s);
		}
		s.loginName = name;
		s.challenge = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
		return pk(201, 1, s.challenge, 2, s.id);
	}

	private Packet login(Session s, Integer hash)
	{
		Account a = account(s.loginName);
		if (a == null || s.challenge == null || hash == null || (s.challenge + a.password.toLowerCase()).hashCode() != hash)
		{
			return err("Username atau password salah");
		}
		if (a.session != null && a.session != s)
		{
			Session old = a.session;
			old.push(pk(301, 1, "Kamu login dari tempat lain."));
			end(old, false);
		}
		s.user = a;
		s.challenge = null;
		a.session = s;
		a.presence = 1;
		presence(a);
		for (Packet w : a.waiting) s.push(w);
		a.waiting.clear();
		return pk(203, 1, a.phone, 2, (byte) (a.activated ? 1 : 0), 3, a.announcement,
				6, (byte) (a.msnUser != null ? 1 : 0), 8, (byte) (a.yahooUser != null ? 1 : 0), 11, "AUD$",
				12, "Username " + a.name + ", HP " + a.phone + ", saldo " + money(a.credit));
	}

	private Packet activate(Account me, String code)
	{
		if (me.activated) return ok("Akun kamu sudah aktif.");
		if (code == null || !code.equals(me.code)) return err("Kode aktivasi salah.");
		me.activated = true;
		return ok("Akun kamu sudah aktif.");
	}

	private Packet resend(Account me, String phone)
	{
		if (phone != null)
		{
			Account other = byPhone(phone);
			if (other != null && other != me) return err("Nomor HP " + phone + " sudah terdaftar.");
			me.phone = phone;
		}
		newCode(me);
		return ok("Kode aktivasi baru dikirim ke " + me.phone + ".");
	}

	// 405 adds a contact, 407 updates one; both answer 402
	private Packet saveContact(Account me, Packet p)
	{
		boolean add = p.type == 405;
		Contact c = add ? new Contact() : contact(me, p.getInteger((short) 1));
		if (c == null) return err("Kontak tidak ditemukan.");
		Integer gid = p.getInteger((short) 2);
		Group g = gid == null && add ? me.groups.get(0) : group(me, gid);
		if (g == null) return err("Group tidak ditemukan.");
		String user = str(p, 12);
		Account u = null;
		if (user != null && !user.equalsIgnoreCase(c.user))
		{
			u = account(user);
			if (u == null) return err("User " + user + " tidak ditemukan.");
			if (u == me) return err("Kamu tidak bisa menambah diri sendiri.");
			if (contactOf(me, u.name) != null) return err(u.name + " sudah ada di daftar kontak kamu.");
			c.user = u.name;
		}
		c.group = g.id;
		if (p.getString((short) 3) != null) c.name = str(p, 3);
		// 407 sends the whole form without its empty rows: an absent phone, MSN or Yahoo! clears it
		if (!add || p.getString((short) 8) != null) c.phone = str(p, 8);
		if (!add || p.getString((short) 14) != null) c.msn = str(p, 14);
		if (!add || p.getString((short) 18) != null) c.yahoo = str(p, 18);
		if (c.name == null) c.name = c.user != null ? c.user : c.msn != null ? c.msn : c.yahoo != null ? c.yahoo : c.phone;
		if (c.name == null) return err("Data kontak kosong.");
		if (add)
		{
			c.id = nextId++;
			me.contacts.add(c);
		}
		if (u != null)
		{
			if (num(p, 24, 0) == 1) me.sharesWith.add(u.name);
			if (!u.blocked.contains(me.name))
			{
				Packet request = pk(412, 1, me.name);
				if (u.session != null) u.session.push(request);
				else u.waiting.add(request);
			}
		}
		return contactPacket(me, c);
	}

	private Packet accept(Account me, Packet p)
	{
		Account r = account(str(p, 1));
		if (r == null) return err("User tidak ditemukan.");
		if (num(p, 4, 0) == 1) me.sharesWith.add(r.name);
		// one already listed is not listed again: a plain success, as for 414
		if (num(p, 2, 0) != 1 || contactOf(me, r.name) != null) return ok("Permintaan diterima.");
		Group g = group(me, p.getInteger((short) 3));
		Contact c = new Contact();
		c.id = nextId++;
		c.group = (g != null ? g : me.groups.get(0)).id;
		c.name = c.user = r.name;
		me.contacts.add(c);
		return contactPacket(me, c);
	}

	private Packet message(Account me, Packet p)
	{
		int net = num(p, 1, 1), type = num(p, 3, 1);
		String to = String.valueOf(str(p, 4)), text = p.getString((short) 8);
		if (type == 2)
		{
			Set<String> chat = groupChats.get(to);
			if (chat == null || !chat.contains(me.name)) return err("Kamu tidak ada di group chat ini.");
			tell(chat, me, pk(500, 1, (byte) net, 2, me.name, 3, (byte) 2, 4, to, 8, text));
			return ok("Terkirim.");
		}
		if (type == 3)
		{
			Room r = rooms.get(to.toLowerCase());
			if (r == null || !r.members.contains(me.name)) return err("Kamu tidak ada di room " + to + ".");
			tell(r.members, me, roomMessage(r, me.name, text));
			return ok("Terkirim.");
		}
		switch (net)
		{
			case 1:
				Account u = account(to);
				if (u == null) return err("User " + to + " tidak ditemukan.");
				if (u.session == null) return err(u.name + " tidak online.");
				if (u.blocked.contains(me.name)) return err("Pesan ke " + u.name + " tidak bisa dikirim.");
				Contact c = contactOf(u, me.name);
				u.session.push(pk(500, 1, (byte) 1, 2, me.name, 3, (byte) 1, 5, c != null ? c.id : null, 8, text));
				return ok("Terkirim.");
			case 2:
				System.out.println("SMS from " + me.phone + " to " + to + ": " + text);
				return ok("SMS ke " + to + " terkirim.");
			case 4:
			case 6:
				return ok("Terkirim ke " + to + ".");
			default:
				return err("Jaringan tidak dikenal.");
		}
	}

	// 700: with a history the remembered rooms and the first page; else a search/page of the list
	private void roomList(List<Packet> out, String search, int page, String history)
	{
		List<Room> match = new ArrayList<>();
		for (Room r : rooms.values())
		{
			if (search == null || r.name.toLowerCase().contains(search.toLowerCase())) match.add(r);
		}
		int pages = (match.size() + PAGE - 1) / PAGE;
		List<Room> shown = new ArrayList<>();
		if (history != null)
		{
			for (String name : history.split(";"))
			{
				Room r = rooms.get(name.toLowerCase());
				if (r != null && !shown.contains(r)) shown.add(r);
			}
			page = 1;
		}
		for (int i = (page - 1) * PAGE; page >= 1 && i < Math.min(page * PAGE, match.size()); i++)
		{
			if (!shown.contains(match.get(i))) shown.add(match.get(i));
		}
		for (Room r : shown) out.add(pk(701, 1, r.name, 3, r.capacity, 4, r.members.size()));
		out.add(pk(702, 1, (byte) pages));
	}

	private Packet join(Account me, Room r)
	{
		Packet msg = roomMessage(r, r.name, me.name + " masuk ke room " + r.name + ".");
		if (r.members.contains(me.name))
		{
			push(me, msg);
		}
		else
		{
			if (r.members.size() >= r.capacity) return err("Room " + r.name + " penuh.");
			r.members.add(me.name);
			tell(r.members, null, msg);
		}
		return ok("Masuk ke room " + r.name + ".");
	}

	private void leaveRoom(Room r, String user, String text)
	{
		if (r.members.remove(user) && text != null) tell(r.members, null, roomMessage(r, r.name, text));
	}

	private Packet newGroupChat(Account me, Account partner, Account invitee)
	{
		for (Account a : new Account[] { partner, invitee })
		{
			if (a == null || a.session == null) return err("User tidak online.");
		}
		String id = "gc" + nextChat++;
		Set<String> chat = new LinkedHashSet<>(List.of(me.name));
		chat.add(partner.name);
		chat.add(invitee.name);
		groupChats.put(id, chat);
		tell(chat, me, pk(750, 1, id, 2, me.name));
		return pk(750, 1, id);
	}

	// 752: into a group chat (push 750) or to a room (alert 5)
	private Packet invite(Account me, String id, Account invitee)
	{
		if (invitee == null || invitee.session == null) return err("User tidak online.");
		Set<String> chat = groupChats.get(id);
		Room r = rooms.get(String.valueOf(id).toLowerCase());
		if (chat != null && chat.contains(me.name))
		{
			tell(chat, me, pk(500, 1, (byte) 1, 2, "system", 3, (byte) 2, 4, id, 8, invitee.name + " diajak oleh " + me.name + "."));
			chat.add(invitee.name);
			push(invitee, pk(750, 1, id, 2, me.name));
		}
		else if (r != null)
		{
			push(invitee, pk(5, 2, me.name + " mengajak kamu ke room " + r.name + "."));
		}
		else
		{
			return err("Chat tidak ditemukan.");
		}
		return ok(invitee.name + " diajak.");
	}

	private void leaveChat(String id, Set<String> chat, String user)
	{
		if (!chat.remove(user)) return;
		if (chat.isEmpty()) groupChats.remove(id);
		tell(chat, null, pk(500, 1, (byte) 1, 2, "system", 3, (byte) 2, 4, id, 8, user + " keluar dari group chat."));
	}

	private Packet call(Account me, String from, String to, int rates)
	{
		if (from == null || to == null) return err("Nomor telepon kosong.");
		if (rates != 1)
		{
			System.out.println("CALL " + from + " -> " + to + " (" + me.name + ")");
			return ok("Kami akan menelepon " + from + " lalu menyambungkan ke " + to + ".");
		}
		int rate = prefix(from).equals(prefix(to)) ? 15 : 45;
		return ok("Panggilan " + from + " ke " + to + ": " + money(rate) + " per menit. Saldo kamu " + money(me.credit) + ". Lanjutkan?");
	}

	private Packet transfer(Account me, Account to, int amount, int mode)
	{
		if (to == null || to == me) return err("User tidak ditemukan.");
		if (amount <= 0) return err("Jumlah tidak sah.");
		if (amount > me.credit) return err("Saldo kamu tidak cukup.");
		if (mode == 1) return ok("Transfer " + money(amount) + " ke " + to.name + "?");
		me.credit -= amount;
		to.credit += amount;
		return ok(money(amount) + " telah ditransfer ke " + to.name + ". Saldo kamu " + money(me.credit) + ".");
	}

	// ---- sessions and pushes ---------------------------------------------------------------------

	//function: end - ends a session: leaves rooms and chats, tells watchers (announce), closes its socket
	private void end(Session s, boolean announce)
	{
		if (s.ended) return;
		s.ended = true;
		Account a = s.user;
		s.user = null;
		if (a != null && a.session == s)
		{
			a.session = null;
			a.msnOn = a.yahooOn = false;
			for (Room r : rooms.values()) leaveRoom(r, a.name, a.name + " keluar dari room.");
			for (Map.Entry<String, Set<String>> e : new ArrayList<>(groupChats.entrySet())) leaveChat(e.getKey(), e.getValue(), a.name);
			if (announce) presence(a);
		}
		s.close();
	}

	//function: presence - pushes a's presence (99 when offline) to every signed-in user who lists a
	private void presence(Account a)
	{
		byte shown = a.session == null ? 99 : a.presence;
		for (Account w : accounts.values())
		{
			Contact c = contactOf(w, a.name);
			if (w.session != null && c != null) w.session.push(pk(404, 1, c.id, 2, shown));
		}
	}

	//function: imPresence - a's MSN (net 2) or Yahoo! (net 4) sign-in: its contacts' addresses there follow it (push 404)
	private void imPresence(Account a, int net, boolean on)
	{
		if (net == 2) a.msnOn = on;
		else if (net == 4) a.yahooOn = on;
		else return;
		for (Contact c : a.contacts)
		{
			if ((net == 2 ? c.msn : c.yahoo) != null) push(a, pk(404, 1, c.id, net == 2 ? 3 : 5, (byte) (on ? 1 : 99)));
		}
	}

	private void push(Account a, Packet p)
	{
		if (a != null && a.session != null) a.session.push(p);
	}

	// pushes to every member except one (and those who blocked the sender)
	private void tell(Set<String> members, Account except, Packet p)
	{
		for (String name : new ArrayList<>(members))
		{
			Account a = account(name);
			if (a != except && (except == null || !a.blocked.contains(except.name))) push(a, p);
		}
	}

	// ---- helpers ---------------------------------------------------------------------------------

	private Account addAccount(String name, String password, String phone)
	{
		Account a = new Account();
		a.name = name;
		a.password = password;
		a.phone = phone;
		addGroup(a, "Teman");
		accounts.put(name.toLowerCase(), a);
		return a;
	}

	private Group addGroup(Account a, String name)
	{
		Group g = new Group();
		g.id = nextId++;
		g.name = name;
		a.groups.add(g);
		return g;
	}

	private Room addRoom(String name, int capacity)
	{
		Room r = new Room();
		r.name = name;
		r.capacity = capacity;
		rooms.put(name.toLowerCase(), r);
		return r;
	}

	private void newCode(Account a)
	{
		a.code = String.valueOf(1000 + random.nextInt(9000));
		System.out.println("SMS to " + a.phone + ": kode aktivasi " + a.name + " adalah " + a.code);
	}

	private Account account(String name)
	{
		return name == null ? null : accounts.get(name.toLowerCase());
	}

	private Account byPhone(String phone)
	{
		return accounts.values().stream().filter(a -> a.phone.equals(phone)).findFirst().orElse(null);
	}

	private static Group group(Account a, Integer id)
	{
		return id == null ? null : a.groups.stream().filter(g -> g.id == id).findFirst().orElse(null);
	}

	private static Contact contact(Account a, Integer id)
	{
		return id == null ? null : a.contacts.stream().filter(c -> c.id == id).findFirst().orElse(null);
	}

	private static Contact contactOf(Account a, String user)
	{
		return a.contacts.stream().filter(c -> user.equalsIgnoreCase(c.user)).findFirst().orElse(null);
	}

	// 402: the listed user's presence is its live one (99 offline), its MSN and Yahoo! ones follow my
	// sign-in there; its phone shows when shared with me
	private Packet contactPacket(Account me, Contact c)
	{
		Account u = account(c.user);
		String phone = c.phone != null ? c.phone : u != null && u.sharesWith.contains(me.name) ? u.phone : null;
		Byte shown = u == null ? null : u.session == null ? 99 : u.presence;
		return pk(402, 1, c.id, 2, c.group, 3, c.name, 8, phone, 12, c.user, 13, shown, 14, c.msn, 15, (byte) (me.msnOn ? 1 : 99),
				18, c.yahoo, 19, (byte) (me.yahooOn ? 1 : 99));
	}

	private static Packet roomMessage(Room r, String sender, String text)
	{
		return pk(500, 1, (byte) 1, 2, sender, 3, (byte) 3, 4, r.name, 8, text);
	}

	private static String help(int topic)
	{
		return switch (topic)
		{
			case 1 -> "Ketik sebagian nama room, misalnya 'ja' untuk Jakarta. Hasilnya tampil 5 room per halaman.";
			case 2 -> "Tulis nama room baru (tanpa ';'). Room langsung masuk daftar room dan kamu otomatis bergabung.";
			case 3 -> "Isi ulang dengan kartu kredit: nomor kartu, tanggal berlaku, CVN, nama dan jumlah.";
			case 4 -> "Masukkan nomor kamu dan nomor tujuan. Kami menelepon kamu lalu menyambungkan ke tujuan.";
			case 5 -> "Pilih username 3-20 huruf atau angka, password dan nomor HP. Kode aktivasi dikirim lewat SMS.";
			case 6 -> "Masukkan nomor voucher yang tertera di kartu prabayar.";
			case 16 -> "Kirim uang lewat bank ke rekening kami dengan username kamu sebagai berita.";
			case 17 -> "Masukkan username penerima dan jumlah. Saldo kamu berpindah ke akun penerima.";
			default -> "Tidak ada bantuan untuk topik ini.";
		};
	}

	private static String prefix(String phone)
	{
		return phone.length() < 3 ? phone : phone.substring(0, 3);
	}

	private static String money(int hundredths)
	{
		return String.format("AUD$ %d.%02d", hundredths / 100, hundredths % 100);
	}

	private static String names(Set<String> names)
	{
		StringBuilder b = new StringBuilder();
		for (String n : names) b.append(n).append(';');
		return b.toString();
	}

	private String newId()
	{
		return Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
	}

	// a string field, trimmed; null when absent or empty
	private static String str(Packet p, int key)
	{
		String s = p.getString((short) key);
		return s == null || s.isBlank() ? null : s.trim();
	}

	// a byte or int field as an int
	private static int num(Packet p, int key, int fallback)
	{
		Byte b = p.getByte((short) key);
		Integer i = p.getInteger((short) key);
		return b != null ? b : i != null ? i : fallback;
	}

	private static Packet ok(String text)
	{
		return pk(1, 1, text);
	}

	private static Packet err(String text)
	{
		return pk(0, 2, text);
	}

	// a packet from key/value pairs; null values are left out
	static Packet pk(int type, Object... pairs)
	{
		Packet p = new Packet((short) type);
		for (int i = 0; i < pairs.length; i += 2)
		{
			short key = (short) (int) (Integer) pairs[i];
			Object v = pairs[i + 1];
			if (v instanceof String x) p.addNotice(new Notice(key, x));
			else if (v instanceof Byte x) p.addNotice(new Notice(key, x.byteValue()));
			else if (v instanceof Integer x) p.addNotice(new Notice(key, x.intValue()));
		}
		return p;
	}
}
