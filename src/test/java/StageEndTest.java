/*
 * Drives the game's end-of-stage handling through GameCanvas's static fields and checks the rank
 * data handed to GameCenter, whose lastData keeps the last table, and the stage and state the game
 * moves to. noRankDataYet clears the stored best score and lastData before each test. endStage
 * blocks until the canvas leaves its rank state, so each assert sees the finished transition.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import bw30.GameCenter;

public class StageEndTest {
	@BeforeClass
	public static void start() {
		Phone.start();
	}

	@Before
	public void noRankDataYet() throws Exception {
		Phone.setField(RankScreen.class, "bestScore", 0);
		GameCenter.lastData = null;
	}

	/** The game ends a stage: the canvas enters its rank state with RankScreen at state 0. */
	static void endStage(int stage, int stageScore, int totalScore) {
		Phone.serially(() -> {
			GameCanvas.stage = stage;
			GameCanvas.stageScore = stageScore;
			GameCanvas.totalScore = totalScore;
			GameCanvas.setState(GameCanvas.RANK_STATE);
		});
		Phone.waitFor(() -> GameCanvas.state != GameCanvas.RANK_STATE);
	}

	@Test
	public void aStageEndSendsTheRankDataAndMovesToTheNextStage() {
		endStage(1, 300, 800);
		assertEquals("300", GameCenter.lastData.get("48"));
		assertEquals("800", GameCenter.lastData.get("46"));
		assertEquals(2, GameCanvas.stage);
		assertEquals(12, GameCanvas.state);
		assertEquals(0, GameCanvas.stageScore);
	}

	@Test
	public void stagesZeroFiveAndSevenBranchAndTheBestTotalIsKept() {
		endStage(3, 0, 900);
		endStage(0, 100, 500);
		assertEquals("500", GameCenter.lastData.get("46"));
		assertEquals(7, GameCanvas.stage);
		assertEquals(21, GameCanvas.state);

		// Clearing lastData first makes the null check show that stage 7 sends nothing.
		GameCenter.lastData = null;
		endStage(7, 100, 600);
		assertNull(GameCenter.lastData);
		assertEquals(8, GameCanvas.stage);
		assertEquals(12, GameCanvas.state);

		endStage(5, 50, 400);
		assertEquals("50", GameCenter.lastData.get("52"));
		assertEquals("500", GameCenter.lastData.get("46"));
		assertEquals(0, GameCanvas.stage);
		assertEquals(10, GameCanvas.state);
	}
}
