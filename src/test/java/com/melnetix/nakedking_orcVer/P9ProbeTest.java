package com.melnetix.nakedking_orcVer;

import java.nio.file.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class P9ProbeTest {
	@Test
	public void probe() throws Exception {
		GameDriver d = new GameDriver();
		d.start();
		for (String line : Files.readAllLines(Paths.get("/tmp/p9/pre.txt"))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			d.step(line);
		}
		GameScene g = d.game.gameScreen;
		for (int t = 0; t < 20; t++) {
			StringBuilder s = new StringBuilder("P9 t=" + t * 100 + " mode=" + g.screenMode + " baseX=" + g.baseX + " baseX2=" + g.baseX2 + " dist=" + g.distance + "\n");
			for (int i = 0; i < g.effectCount; i++) { Building b = g.effects2[i]; s.append("  B" + i + " type=" + b.type + " side=" + b.side + " x=" + b.posX + " w=" + b.width + " hp=" + b.curY + " vis=" + b.visible + "\n"); }
			for (int i = 0; i < g.enemyNum; i++) { Actor a = g.bullets[i]; if (a != null && a.active) s.append("  U" + i + " k=" + a.kind + " x=" + a.getX() + " y=" + a.getY() + " dir=" + a.dir + " ph=" + a.phase + " st=" + a.step + " res=" + a.result + " pow=" + a.power + " rng=" + a.range + " mode=" + a.mode + " hp=" + a.hp + " spd=" + a.moveSpeed + " paused=" + a.paused + " alive=" + a.alive + " hid=" + a.sprite.hidden + "\n"); }
			for (int i = 0; i < g.enemyCount; i++) { Actor a = g.enemies[i]; if (a != null && a.active) s.append("  E" + i + " k=" + a.kind + " x=" + a.getX() + " dir=" + a.dir + " ph=" + a.phase + " st=" + a.step + " res=" + a.result + " pow=" + a.power + " rng=" + a.range + " mode=" + a.mode + " hp=" + a.hp + " spd=" + a.moveSpeed + " paused=" + a.paused + "\n"); }
			System.out.println(s);
			d.frames(100);
		}
	}
}
