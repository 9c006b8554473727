/*
 * Runs an online ranking flow around the game canvas. A form collects a nickname and phone number,
 * and commandAction moves a shared static state that paint, called by the canvas each frame, steps
 * through. In state 0, paint submits the stage score to GameCenter and advances the stage. States
 * 2 and 3 start an HTTP request over WAP or NET, state 4 waits up to 30 seconds and retries once
 * over NET, state 5 shows the parsed result form, and state 6 returns the canvas to its previous
 * state.
 */
import bw30.GameCenter;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class RankScreen implements CommandListener, Runnable {
	
	/**
	 * All state is static. The single instance only exists to act as the command listener for the
	 * forms and as the step that puts the canvas into its rank state.
	 */
	private static RankScreen instance = new RankScreen();

	/**
	 * Takes the values 0, 2, 3, 4, 5 and 6, set both by paint and by commandAction.
	 */
	private static int state;

	static boolean rankEnabled = true;

	/**
	 * Keys are the stage number plus 47, as strings, plus "46" for the best total. Values are
	 * scores as strings.
	 */
	private static Hashtable rankData;

	private static HttpTask request;

	/**
	 * Start of the current attempt, used for the 30-second timeout and the on-screen countdown.
	 */
	public static long startTime;

	private static TextField nameField = new TextField("请输入昵称：", "", 50,
			TextField.ANY);

	private static TextField phoneField = new TextField("请输入手机号：", "", 15,
			TextField.PHONENUMBER);

	private static Form resultForm;

	private static Command okCommand = new Command("确定", Command.OK, 1);

	private static Command backCommand = new Command("返回", Command.BACK, 1);

	private static Command challengeCommand = new Command("挑战", Command.OK, 1);

	private static Form inputForm = new Form("");

	/**
	 * Percent-encoded UTF-8 bytes of the nickname, so "ab" becomes "%61%62".
	 */
	private static String encodedName;

	private static String phone;

	private static String response = null;

	private static int bestScore = 0;

	/**
	 * Builds the input form in state 0 or the result form in state 4. Other states change nothing.
	 */
	private void updateForm() {
		if (state == 0) {
			// Clearing the form first stops fields from piling up when it is opened again.
			inputForm.deleteAll();
			nameField.setString("");
			phoneField.setString("");
			inputForm.append(nameField);
			inputForm.append(phoneField);
			inputForm.append("请确认手机号是否正确，若不正确将无法获得奖品！");
			inputForm.addCommand(okCommand);
			inputForm.addCommand(backCommand);
			inputForm.setCommandListener(this);
		} else if (state == 4) {
			response = request.result;
			resultForm = new Form("");
			if (response != null) {
				String hno = "";
				String score = "";
				// The reply is expected to read like "hNo=3 score=120 name1=A score1=500 ...",
				// which gives rank "3" and score "120".
				int hno_t = response.indexOf("hNo=");
				int score_t = response.indexOf("score=");
				if (hno_t >= 0 && score_t >= 0) {
					hno = response.substring(hno_t + "hNo=".length(), score_t)
							.trim();
				}
				int name1_t = response.indexOf("name1=");
				if (score_t >= 0 && name1_t >= 0) {
					score = response.substring(
							score_t + "score=".length(), name1_t)
							.trim();
				}
				resultForm.append("您的排名是 " + hno + "\n" + "您的积分是 " + score
						+ "\n");
				resultForm.append("\n****************\n");
				for (int rank = 1; rank <= 5; rank++) {
					String name = "";
					int name_t = response.indexOf("name" + rank + "=");
					int rankScore_t = response.indexOf("score" + rank + "=");
					// 6 and 7 are the lengths of "nameN=" and "scoreN="
					if (name_t >= 0 && rankScore_t >= 0) {
						name = response.substring(name_t + 6, rankScore_t)
								.trim();
					}
					// A rank the reply does not list keeps an empty score, as it keeps an empty name.
					String rankScore = "";
					// A rank's score ends where the next rank's name begins, so rank 5 looks for
					// "name6=".
					int next_t = response.indexOf("name" + (rank + 1) + "=");
					if (rankScore_t >= 0 && next_t < 0) {
						// For the last listed rank, the score runs to the end of the reply.
						rankScore = response.substring(rankScore_t + 7).trim();
					} else if (rankScore_t >= 0) {
						rankScore = response.substring(rankScore_t + 7, next_t)
								.trim();
					}
					resultForm.append("第" + rank + "名  " + "  积分 " + rankScore
							+ "\n" + name + "\n\n");
				}
			} else {
				// A result code of -2 is reported as a network failure, and any other missing
				// reply as an unknown error.
				if (HttpTask.resultCode == -2) {
					resultForm.append("网络连接失败...." + ", 错误码"
							+ HttpTask.resultCode);
				} else {
					resultForm.append("未知错误");
				}
			}

			resultForm.addCommand(backCommand);
			resultForm.addCommand(challengeCommand);

			resultForm.setCommandListener(this);
		}
	}

	// Opens the name and phone form; for the game's menu. The canvas takes its rank state once the
	// form is shown (run), so that no frame painted before then runs the stage end of state 0.
	public static void open() {
		state = 0;
		instance.updateForm();
		cMidlet.display.setCurrent(inputForm);
		cMidlet.display.callSerially(instance);
	}

	public final void run() {
		GameCanvas.setState(GameCanvas.RANK_STATE);
	}

	public static void paint(Graphics g) {
		// Each frame clears to white and uses red for the status text.
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xff0000);
		switch (state) {
		case 0: {
			if (rankEnabled) {
				if (rankData == null) {
					rankData = new Hashtable();
				}
				// Stage 7 sends nothing but still goes through the stage change below.
				if (GameCanvas.stage != 7) {
					rankData.put((47 + GameCanvas.stage)
							+ "", GameCanvas.stageScore + "");

					// Stage 0 resets the best score to the current total, and later stages keep
					// the maximum.
					if (GameCanvas.stage == 0) {
						bestScore = GameCanvas.totalScore;
					} else if (bestScore < GameCanvas.totalScore) {
						bestScore = GameCanvas.totalScore;
					}
					rankData.put(
							"46",
							bestScore + "");

					GameCenter.sendRankData(cMidlet.instance, cMidlet.display, cMidlet.canvas,
							"游戏社区", rankData);
				}

				// Stage 0 jumps to stage 7 with canvas state 21, stage 5 wraps to stage 0 with
				// state 10, and other stages advance with state 12.
				if (GameCanvas.stage != 5) {
					if (GameCanvas.stage == 0) {
						GameCanvas.reset();
						GameCanvas.stage = 7;
						GameCanvas.setState(21);
					} else {
						GameCanvas.stage++;
						GameCanvas.reset();
						GameCanvas.setState(12);
					}
				} else {
					GameCanvas.stage = 0;
					GameCanvas.reset();
					GameCanvas.setState(10);
				}

			}
		}
			break;
		case 2: {
			g.drawString("网络连接准备中...", 0, 0, 0);

			request = new HttpTask();
			request.init();

			startTime = System.currentTimeMillis();

			HttpTask.useWap = true;
			request.request(
					"http://203.0.113.10/rank/mt",
					buildQuery());
			// Moving to state 4 at once makes sure the request is issued only once.
			state = 4;
			break;
		}
		case 3: {

			g.drawString("网络连接准备中...", 0, 0, 0);

			request = new HttpTask();
			request.init();

			startTime = System.currentTimeMillis();

			HttpTask.useWap = false;
			request.request(
					"http://203.0.113.10/rank/mt",
					buildQuery());
			state = 4;
			break;
		}
		case 4: {

			// Countdown is (30000 - elapsed) / 1000, so 12500 ms elapsed shows 17.
			g.drawString("正在尝试" + (HttpTask.useWap ? "CMWAP" : "CMNET")
					+ "连接 ", 0, 0, 0);
			g
					.drawString(
							((TIMEOUT - (System.currentTimeMillis() - startTime)) / 1000L)
									+ " 秒", 0, 40, 0);
			// Once the request stops, the result form is built and state 5 shows it.
			if (!request.running) {
				instance.updateForm();

				state = 5;

			} else {
				if (System.currentTimeMillis() - startTime > TIMEOUT) {
					// WAP timed out: retry over NET once before giving up
					if (HttpTask.useWap) {
						// A WAP timeout switches to state 3, which starts a fresh NET attempt with
						// a new timer.
						request = null;
						state = 3;
					} else {
						instance.updateForm();

						state = 5;
					}

				}
			}
			break;
		}
		case 5:
			cMidlet.display.setCurrent(resultForm);
			break;

		case 6:
			// Hands the canvas back to the state it had before and resets the flow to 0.
			GameCanvas.setState(GameCanvas.previousState);
			response = null;
			state = 0;
			break;
		}
	}

	private static final int TIMEOUT = 30 * 1000;

	/**
	 * Gives "id=retval=<phone>&name=<encodedName>&record = " from the values set in commandAction.
	 */
	private static String buildQuery() {
		String q = "";
		q += "id=";
		q += "retval=";
		q += phone;
		q += "&";

		q += "name=";
		q += encodedName;
		q += "&";

		q += "record = ";
		return q;
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (state == 0 && command == okCommand) {
			try {
				byte[] data = nameField.getString().trim().getBytes("UTF-8");
				String encoded = "";
				for (int i = 0; i < data.length; i++) {
					encoded += "%";
					// Masking with 0xFF keeps bytes above 127 positive, so byte -28 becomes "e4",
					// and single digits get a leading 0.
					String s = Integer.toHexString(data[i] & 0xFF);
					if (s.length() == 1) {
						encoded += "0";
					}
					encoded += s.toUpperCase();
				}
				encodedName = encoded;

				phone = phoneField.getString().trim();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// An empty name or an empty phone leaves the input form showing.
			if (encodedName.equals("")) {

				return;
			}
			if (!phone.equals("")) {
				state = 2;

				// Showing the canvas lets paint in state 2 send the request.
				cMidlet.display.setCurrent(cMidlet.canvas);
			}
		}

		// Back from either form leads to state 6, which paint turns into a return to the previous
		// canvas state.
		if (command == backCommand) {

			cMidlet.display.setCurrent(cMidlet.canvas);
			state = 6;
		} else if (command == challengeCommand) {
			// Challenge moves to the next stage, puts the canvas in state 21 and restarts the flow
			// at 0.
			cMidlet.display.setCurrent(cMidlet.canvas);
			GameCanvas.stage++;
			GameCanvas.setState(21);
			state = 0;
		}

	}
}
