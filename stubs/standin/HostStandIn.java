package standin;

import com.lorrivia.fxapps.svaplayer.interprocess.AnswerGiver;
import com.lorrivia.fxapps.svaplayer.interprocess.ClientAndServer;
import com.lorrivia.fxapps.svaplayer.interprocess.ClientAndServer4;
import com.lorrivia.fxapps.svaplayer.interprocess.ClientAndServerI;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * STAND-IN for the host analysis program ("XPS"), which is not part of this project. It plays the
 * host's side of the player's transport with the project's own classes: each line typed on
 * standard input, METHOD|arg|..., is sent to the player and the answer is printed; every message
 * the player sends is printed as "<< METHOD [args]". Start it before the player, with the same
 * home folder. The argument "shm" uses the shared-memory transport (writes ipc.cfg), none the
 * sockets (removes ipc.cfg). End of input ends it. The argument "pb" speaks to the presentation
 * builder on its channel instead: it then answers requestMediaDuration with the clip's length (an
 * MP4's, read from its movie header) and an export request by reporting the export done
 * (xpsSaysExportIsDone); it encodes nothing.
 */
public class HostStandIn implements AnswerGiver {

	static ClientAndServerI cas;

	public static void main(String[] args) throws Exception {
		HostStandIn host = new HostStandIn();
		boolean shm = args.length > 0 && args[0].equals("shm");
		boolean pb = Arrays.asList(args).contains("pb");
		String me = pb ? "XPS4PB" : "XPS";
		String peer = pb ? "PresentationBuilder" : "SvaPlayer";
		ClientAndServer.setUseSharedMemory(shm);
		cas = shm ? new ClientAndServer4(host, me, peer, true)
				: new ClientAndServer(host, me, peer);
		System.out.println("host stand-in: " + (shm ? "shared memory" : "sockets") + " in " + ClientAndServer.WORKING_DIR);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = in.readLine()) != null; ) {
			if (line.isBlank()) {
				continue;
			}
			String[] parts = line.trim().split("\\|");
			String[] answer = cas.answer(parts[0], Arrays.copyOfRange(parts, 1, parts.length), false);
			System.out.println(">> " + (answer == null ? "no answer (player not connected?)" : Arrays.toString(answer)));
		}
		System.exit(0);
	}

	@Override
	public String[] answer(String question, String[] args, boolean retry) {
		System.out.println("<< " + question + " " + Arrays.toString(args));
		if (question.equals("requestMediaDuration")) {
			long ms = mp4DurationMs(new File(args[0]));
			return ms < 0 ? new String[0] : new String[] { String.valueOf(ms) };
		}
		if (question.equals("export")) {
			// reported once this answer has gone back
			new Thread(() -> {
				try {
					Thread.sleep(500);
					cas.answer("xpsSaysExportIsDone", new String[] { args[0], "false" }, false);
				} catch (Exception e) {
					logErr(e);
				}
			}).start();
		}
		return new String[0];
	}

	/** The length in ms of an MP4 (or MOV) file, from its movie header box moov/mvhd; -1 if it has none. */
	static long mp4DurationMs(File file) {
		try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
			long pos = 0;
			long end = f.length();
			while (pos + 8 <= end) {
				f.seek(pos);
				long size = f.readInt() & 0xffffffffL;
				byte[] type = new byte[4];
				f.readFully(type);
				int header = 8;
				if (size == 1) {
					size = f.readLong();
					header = 16;
				} else if (size == 0) {
					size = end - pos;
				}
				String box = new String(type, "ISO-8859-1");
				if (box.equals("moov")) {
					end = pos + size;
					pos += header;
				} else if (box.equals("mvhd")) {
					int version = f.read();
					f.skipBytes(3 + (version == 1 ? 16 : 8));
					long timescale = f.readInt() & 0xffffffffL;
					long duration = version == 1 ? f.readLong() : f.readInt() & 0xffffffffL;
					return duration * 1000 / timescale;
				} else if (size < header) {
					return -1;
				} else {
					pos += size;
				}
			}
		} catch (IOException e) {
			System.out.println("host stand-in error: " + e);
		}
		return -1;
	}

	@Override
	public void answerThreadly(String question, String[] args, boolean retry) {
		answer(question, args, retry);
	}

	@Override
	public void logErr(String mesg) {
		System.out.println("host stand-in error: " + mesg);
	}

	@Override
	public void logErr(Exception e) {
		System.out.println("host stand-in error: " + e);
	}
}
