package standin;

import com.lorrivia.fxapps.svaplayer.interprocess.AnswerGiver;
import com.lorrivia.fxapps.svaplayer.interprocess.ClientAndServer;
import com.lorrivia.fxapps.svaplayer.interprocess.ClientAndServer4;
import com.lorrivia.fxapps.svaplayer.interprocess.ClientAndServerI;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * STAND-IN for the host analysis program ("XPS"), which is not part of this project. It plays the
 * host's side of the player's transport with the project's own classes: each line typed on
 * standard input, METHOD|arg|..., is sent to the player and the answer is printed; every message
 * the player sends is printed as "<< METHOD [args]". Start it before the player, with the same
 * home folder. The argument "shm" uses the shared-memory transport (writes ipc.cfg), none the
 * sockets (removes ipc.cfg). End of input ends it.
 */
public class HostStandIn implements AnswerGiver {

	public static void main(String[] args) throws Exception {
		HostStandIn host = new HostStandIn();
		boolean shm = args.length > 0 && args[0].equals("shm");
		ClientAndServer.setUseSharedMemory(shm);
		ClientAndServerI cas = shm ? new ClientAndServer4(host, "XPS", "SvaPlayer", true)
				: new ClientAndServer(host, "XPS", "SvaPlayer");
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
		return new String[0];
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
