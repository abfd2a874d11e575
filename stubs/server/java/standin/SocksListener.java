/*
 * Stand-in for the app's server, which can't be had (it commands the watches), so this is a plain
 * stand-in, not a rebuild. Built with the tests; never part of the app.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The JVM's SOCKS proxy (socksProxyHost/socksProxyPort), on a free port of 127.0.0.1: the app's plain sockets
 * arrive here. It speaks SOCKS5 as java.net.Socket does (no authentication, CONNECT to an IPv4 address or a
 * domain name). A CONNECT to port 5889 (the file upload of 203.0.113.10) succeeds and is served as that upload;
 * a CONNECT to any other port is refused and closed.
 */
final class SocksListener {

	/** The port of the raw file upload. */
	static final int UPLOAD_PORT = 5889;

	private static final int VERSION = 5;
	private static final int NO_AUTH = 0;
	private static final int NO_METHOD = 0xFF;
	private static final int CONNECT = 1;
	private static final int IPV4 = 1;
	private static final int DOMAIN = 3;
	private static final int SUCCEEDED = 0;
	private static final int FAILED = 1;
	private static final int REFUSED = 5;
	private static final int ADDRESS_UNSUPPORTED = 8;

	/** The fileid of the upload's meta text, which is not valid XML ("< file>...< /file>"). */
	private static final Pattern FILEID = Pattern.compile("<fileid>(.*?)</fileid>");

	private final FileHandler files;
	private final ExecutorService executor;
	private final ServerSocket server;

	/** Binds a free port of 127.0.0.1; connections are served on the executor once {@link #start()} is called. */
	SocksListener(FileHandler files, ExecutorService executor) throws IOException {
		this.files = files;
		this.executor = executor;
		server = new ServerSocket();
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
	}

	void start() {
		executor.execute(this::acceptLoop);
	}

	/** Stops accepting; connections being served run to their end. */
	void close() throws IOException {
		server.close();
	}

	int getPort() {
		return server.getLocalPort();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			final Socket socket;
			try {
				socket = server.accept();
			} catch (IOException e) {
				return; // closed by close()
			}
			executor.execute(() -> serve(socket));
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			// Unlike a SOCKS5 proxy under RFC 1928, which relays the accepted connection to the
			// requested destination, this stub opens no outbound connection and answers the upload
			// itself on the same socket.
			if (connect(in, out) == UPLOAD_PORT) {
				upload(in, out);
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	/**
	 * The SOCKS5 handshake: a greeting, answered with "no authentication", then a CONNECT request. Answers
	 * success and returns the port for the upload port; answers a failure and returns -1 for anything else.
	 */
	private static int connect(DataInputStream in, DataOutputStream out) throws IOException {
		if (in.readUnsignedByte() != VERSION) {
			return -1;
		}
		boolean noAuth = false;
		for (int n = in.readUnsignedByte(); n > 0; n--) {
			noAuth |= in.readUnsignedByte() == NO_AUTH;
		}
		out.write(VERSION);
		out.write(noAuth ? NO_AUTH : NO_METHOD);
		out.flush();
		if (!noAuth) {
			return -1;
		}
		int version = in.readUnsignedByte();
		int cmd = in.readUnsignedByte();
		in.readUnsignedByte(); // reserved
		int type = in.readUnsignedByte();
		// The destination address is read and discarded, so only the port decides the outcome;
		// address type 4 (IPv6), which RFC 1928 defines, is answered as unsupported here.
		if (type == IPV4) {
			in.readFully(new byte[4]);
		} else if (type == DOMAIN) {
			in.readFully(new byte[in.readUnsignedByte()]);
		} else {
			reply(out, ADDRESS_UNSUPPORTED);
			return -1;
		}
		int port = in.readUnsignedShort();
		if (version != VERSION || cmd != CONNECT) {
			reply(out, FAILED);
			return -1;
		}
		if (port != UPLOAD_PORT) {
			reply(out, REFUSED);
			return -1;
		}
		reply(out, SUCCEEDED);
		return port;
	}

	/** A CONNECT reply; the bound address given is 0.0.0.0:0. */
	private static void reply(DataOutputStream out, int status) throws IOException {
		// RFC 1928 has a success reply carry the address and port the proxy bound for its outbound
		// connection; this stub has none to report.
		out.write(new byte[] { VERSION, (byte) status, 0, IPV4, 0, 0, 0, 0, 0, 0 });
		out.flush();
	}

	/**
	 * One upload, big-endian ints: packetLength, 1, len + xml name, len + meta text, len + file bytes, where
	 * packetLength = the three lengths + 12. The file is stored under the meta's fileid (served at
	 * /fileserver/ and /head/). Reply: int 4 (the bytes that follow), then int 1, or 0 for a malformed upload.
	 */
	private void upload(DataInputStream in, DataOutputStream out) throws IOException {
		int status = 0;
		try {
			int packetLength = in.readInt();
			int one = in.readInt();
			byte[] xmlName = block(in, packetLength);
			byte[] meta = xmlName == null ? null : block(in, packetLength);
			byte[] file = meta == null ? null : block(in, packetLength);
			Matcher fileid = FILEID.matcher(meta == null ? "" : new String(meta, StandardCharsets.UTF_8));
			if (file != null && one == 1 && fileid.find() && !fileid.group(1).isEmpty()
					&& packetLength == (long) xmlName.length + meta.length + file.length + 12) {
				files.put(fileid.group(1), file);
				status = 1;
			}
		} catch (EOFException e) {
			// cut short: answered 0
		}
		out.writeInt(4);
		out.writeInt(status);
		out.flush();
	}

	/** An int length and that many bytes; null when the length is negative or beyond the packet length. */
	private static byte[] block(DataInputStream in, int packetLength) throws IOException {
		int length = in.readInt();
		if (length < 0 || length > packetLength) {
			return null;
		}
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return bytes;
	}
}
