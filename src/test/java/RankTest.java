/*
 * Runs the rank flow end to end against a local RankServer stub on a free port: the name and phone
 * form, the POST through HttpTask, the result form and its commands back into the game. route
 * points the rank.host and rank.gateway properties, which HttpTask reads on each request, at
 * chosen ports, while open, submit and result drive the screens through Phone and wait for each
 * form to appear.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import bw30.GameCenter;

public class RankTest {
	static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		server = RankServer.start(0, "stubs/players.txt");
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	/**
	 * Binds a free port and closes it again, so nothing listens there and a connection to it
	 * fails.
	 */
	static int closedPort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static void route(int host, int gateway) {
		System.setProperty("rank.host", "127.0.0.1:" + host);
		System.setProperty("rank.gateway", "127.0.0.1:" + gateway);
	}

	static Form open(int previousState) {
		// Setting the state before open makes it previousState once the rank screen takes over,
		// and 返回 leads back to it: 10 here, 12 in the first test.
		Phone.serially(() -> GameCanvas.setState(previousState));
		Phone.serially(RankScreen::open);
		Phone.waitFor(() -> Phone.display().getCurrent() instanceof Form && GameCanvas.state == GameCanvas.RANK_STATE);
		return (Form) Phone.display().getCurrent();
	}

	static void submit(Form form, String name, String phone) throws Exception {
		((TextField) form.get(0)).setString(name);
		((TextField) form.get(1)).setString(phone);
		Phone.command("确定");
	}

	static String result(Form input) {
		// The result is the first form shown other than the input form; its StringItems are joined
		// in order.
		Phone.waitFor(() -> Phone.display().getCurrent() instanceof Form && Phone.display().getCurrent() != input);
		Form form = (Form) Phone.display().getCurrent();
		String text = "";
		for (int i = 0; i < form.size(); i++)
			text += ((StringItem) form.get(i)).getText();
		return text;
	}

	@Test
	public void aPlayerSubmitsNameAndPhoneAndReadsTheRanking() throws Exception {
		// Over WAP the request goes to the gateway; the rank host itself is not listening.
		route(closedPort(), server.getAddress().getPort());
		Form input = open(10);
		submit(input, "测试", "13800000000");
		String result = result(input);
		assertTrue(result, result.startsWith("您的排名是 4\n您的积分是 650\n"));
		assertTrue(result, result.contains("第1名    积分 980\n小明\n"));
		assertTrue(result, result.contains("第4名    积分 650\n测试\n"));
		assertTrue(result, result.contains("第5名    积分 500\n大伟\n"));

		Phone.serially(() -> GameCanvas.stage = 0);
		Phone.command("挑战");
		Phone.waitFor(() -> Phone.display().getCurrent() == cMidlet.canvas);
		assertEquals(1, GameCanvas.stage);
		assertEquals(21, GameCanvas.state);
		// The next stage end sends its rank data and moves on, as after 返回.
		StageEndTest.endStage(1, 120, 120);
		assertEquals("120", GameCenter.lastData.get("48"));
		assertEquals(2, GameCanvas.stage);
		assertEquals(12, GameCanvas.state);
		assertSame(cMidlet.canvas, Phone.display().getCurrent());

		open(12);
		Phone.command("返回");
		Phone.waitFor(() -> GameCanvas.state == 12);
		assertSame(cMidlet.canvas, Phone.display().getCurrent());
		// Back in the game, RankScreen waits at state 0 for the next stage end.
		assertEquals(0, Phone.field(RankScreen.class, "state"));
	}

	@Test
	public void ranksMissingFromAShortReplyStayEmpty() throws Exception {
		File empty = File.createTempFile("players", ".txt");
		empty.deleteOnExit();
		HttpServer alone = RankServer.start(0, empty.getPath());
		route(alone.getAddress().getPort(), alone.getAddress().getPort());
		Form input = open(10);
		submit(input, "测试", "13800000002");
		String result = result(input);
		alone.stop(0);
		// With no other players the reply holds only the submitter at rank 1, and rank 2 shows
		// empty score and name lines.
		assertTrue(result, result.contains("第1名    积分 0\n测试\n\n第2名    积分 \n\n"));
		Phone.command("返回");
		Phone.waitFor(() -> GameCanvas.state == 10);
	}

	@Test
	public void anEmptyNameOrPhoneKeepsTheFormAndSendsNothing() throws Exception {
		Form input = open(10);
		submit(input, "", "13800000000");
		Phone.steps(3);
		// A phone of a single space is refused just as an empty name is; neither moves RankScreen
		// off state 0.
		submit(input, "测试", " ");
		Phone.steps(3);
		assertSame(input, Phone.display().getCurrent());
		assertEquals(0, Phone.field(RankScreen.class, "state"));
		Phone.command("返回");
		Phone.waitFor(() -> GameCanvas.state == 10);
	}

	@Test
	public void withoutAServerTheResultSaysTheConnectionFailed() throws Exception {
		int closed = closedPort();
		route(closed, closed);
		Form input = open(10);
		submit(input, "测试", "13800000001");
		// -2 is HttpTask's starting code, kept when the connection fails before a response code is
		// read.
		assertEquals("网络连接失败...., 错误码-2", result(input));
		Phone.command("返回");
		Phone.waitFor(() -> GameCanvas.state == 10);
	}
}
