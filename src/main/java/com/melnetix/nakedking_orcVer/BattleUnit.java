/*
 * Drives one battlefield unit whose behaviour is chosen by kind and mode. The constructor turns
 * stat bytes into power, range and effect slots, and setState derives maxHp, attack, moveSpeed and
 * rate with level and upgrade bonuses. update runs after Actor.update and dispatches on phase 0,
 * 1, 2, 3 or 7, using step and atLastFrame to decide when to strike, stay, cast, spawn sub units
 * or deal damage. act releases per-kind slots in GameScene, spawns follow-up units for some kinds
 * and reports to decrementCharges before Actor.act. It is called directly from update in mode 5.
 */
package com.melnetix.nakedking_orcVer;

import android.graphics.Bitmap;

public class BattleUnit extends Actor {
	byte animType;
	boolean atLastFrame;
	static int shakeOffset;

	public BattleUnit(GameScene game2, AnimatedSprite animatedSprite,
			byte[][] pattern, Bitmap[] bitmaps, byte type, byte[] nums,
			int seed) {
		// Each unit holds three hit and three trail effects. The loop at the end fills them, hit
		// effects from the passed bitmaps and trail effects from game.bodyFrames.
		hitEffects = new JumpEffect[3];
		trailEffects = new JumpEffect[3];
		game = game2;
		patterns = pattern;
		sprite = animatedSprite;
		spriteCount = animatedSprite.sprites.length;
		kind = type;
		variant = seed;
		state = -1;
		timed = false;
		stateFlag = false;
		stats = nums;
		// hasRange is true only when stats[2] is zero or more.
		hasRange = stats[2] >= 0;
		// power and range scale stat bytes by 100 and add a bonus from variant % 3. For example,
		// variant 5 with stats[6]=1 gives power 100 + 2*2 = 104, and with stats[7]=2 gives range
		// 200 + 2*15 = 230.
		power = stats[6] * 100 + (variant % 3) * 2;
		range = stats[7] * 100 + (variant % 3) * 15; // 유닛 변형종 마다 다른 보너스
		if (range <= 0)
			range = 20;
		// For kind 12 with upgrade 2, the range is recomputed with a smaller variant step and a
		// flat 100. For example, stats[7]=2 and variant 5 give 200 + 10 + 100 = 310.
		if (kind == 12) {
			if (GameData.upgrades[2] == 1) {
				range = stats[7] * 100 + (variant % 3) * 5 + 100;
			}
		}
		mode = stats[10];
		extra = stats[15];
		castFrame = stats[11];
		animType = stats[12];
		soundId = stats[16];
		height = animatedSprite.height;
		width = animatedSprite.width;
		for (int i = 0; i < 3; i++) {
			hitEffects[i] = new JumpEffect(bitmaps);
			trailEffects[i] = new JumpEffect(game.bodyFrames);
		}
	}

	@Override
	public void act() {
		// This first releases the slot this kind holds: kinds 16 and 17 free activeHeroKind, kinds
		// 100 to 105 free activeItemKind, and kind 85 lowers cardCount.
		timed = false;
		if (kind == 16 || kind == 17) {
			game.activeHeroKind = -1;
		} else if (100 <= kind && kind < 106) {
			game.activeItemKind = -1;
		} else if (kind == 85) {
			--game.cardCount;
		}

		// next is what decrementCharges receives. Kinds that hand over to another unit at this
		// position pass false: 12 to 11, 7 to 6 or 1 depending on upgrade 4, 3 to 4, 10 to 9, and
		// 9 to 8 placed 50 to the left.
		boolean next;
		if (kind == 12) {
			game.addUnit((byte) 11, (byte) -1, this.getX(), this.getY());
			next = false;
		} else if (kind == 7) {
			if (GameData.upgrades[4] == 1) {
				game.addUnit((byte) 6, (byte) -1, this.getX(), this.getY());
			} else {
				game.addUnit((byte) 1, (byte) -1, this.getX(), this.getY());
			}
			next = false;
		} else if (kind == 3) {
			game.addUnit((byte) 4, (byte) -1, this.getX(), this.getY());
			next = false;
		} else if (kind == 10) {
			game.addUnit((byte) 9, (byte) -1, this.getX(), this.getY());
			next = false;
		} else if (kind == 9) {
			game.addUnit((byte) 8, (byte) -1, this.getX() - 50,
					this.getY());
			next = false;
		} else if (57 <= kind && kind <= 60) {
			// Kinds 57 to 60 clear skillActive at index kind - 57. Only kind 58 also hits the
			// area, adds a ground particle and bullet, and plays sound 35.
			GameScene.skillActive[kind - 57] = false;
			if (kind == 58) {
				game.hitArea(this.getX(), 160, (byte) 0, (byte) 4);
				game.addParticle(this.getX(), GameConstants.GROUND_Y, (byte) 0, 1.5f);
				game.fireBullet(this.getX(), GameConstants.GROUND_Y, (byte) 1);
				GameScene.soundManager.playSound(35, MMain.volumeFor(this.getX()));
				next = true;
			} else {
				next = true;
			}
		} else if (kind == 103) {
			// Kind 103 is tested before the general kind >= 100 branch, so it alone hits nearby
			// units (with a final flag of false here) and passes true.
			game.hitUnitsNear((byte) 6, (byte) 0, this, 300, false);
			setActive(false);
			next = true;
		} else if (kind == 85 || kind >= 100) {
			setActive(false);
			next = false;
		} else {
			next = true;
		}
		// If this unit is game.lastHitAlly, that reference is this unit, so it is deactivated as
		// well.
		if (game.lastHitAlly == this)
			game.lastHitAlly.setActive(false);
		// Only kinds 0 to 20 and 100 and above report charges. Kind 85 and the other kinds from 21
		// to 99, including 57 to 60, skip the call.
		if (0 <= kind && kind <= 20) {
			game.decrementCharges(next, kind);
		} else if (kind >= 100) {
			game.decrementCharges(next, kind);
		}
		super.act();
	}

	@Override
	public void startMove(int atx, int aty, byte newstate) {
		// Movement starts from a cleared state and timer: kind 0 stops moving and takes action 1,
		// kind 18 stays, and every other kind takes action 0.
		state = -1;
		timed = false;
		moving = true;
		if (kind == 0) {
			moving = false;
			this.setAction((byte) 1);
		} else if (kind == 18) {
			this.stay();
		} else {
			this.setAction((byte) 0);
		}
		// shakeOffset is static, so all units share the last value written. For a non-negative sum
		// it lies between -20 and -40 in steps of 5; for example, animFrame 7 and variant 5 give
		// 12 % 5 * 5 = 10, so -30.
		shakeOffset = -20 - ((game.animFrame+variant) % 5 * 5);

		super.startMove(atx, aty, newstate);
	}

	public void setState(byte theState) {
		state = theState;
		// The base values are recomputed on every call. For example, stats[0]=2 gives maxHp 160
		// and stats[3]=2 gives attack 15.
		maxHp = 100 + stats[0] * 30;
		attack = 5 + stats[3] * 5;
		moveSpeed = stats[5];
		rate = stats[4];

		// States 0 to 2 set stateFlag and add one bonus each. State 0 doubles the per-point attack
		// (stats[3]=2 gives 25 instead of 15) and adds 2 to rate, state 1 adds a MMain.percent hp
		// bonus and 4 speed, and state 2 sets timer to 300 with timed on.
		if (0 <= state && state <= 2) {
			stateFlag = true;
			switch (state) {
			case 0:
				attack = 5 + stats[3] * 5 * 2;
				rate = stats[4] + 2;
				break;
			case 1:
				maxHp = 100 + stats[0] * 30;
				maxHp += MMain.percent(maxHp, 30, 100);
				moveSpeed = stats[5] + 4;
				break;
			case 2:
				timer = 300;
				timed = true;
				break;
			default:
				break;
			}
		}
		// Kinds below 21 scale with GameData.unitLevels[kind]. Kind 8 gets only half its level
		// (integer division) as an hp bonus and no attack bonus.
		if (kind < 21) {
			int s = GameData.unitLevels[kind];
			if (kind == 8) {
				maxHp += MMain.percent(maxHp, s / 2, 100);
			} else {
				maxHp += MMain.percent(maxHp, s, 100);
				attack += MMain.percent(attack, s, 100);
			}
			// At most one upgrade branch applies. Kind 7 with upgrade 4 sets state to 1 only after
			// the state switch has run, so the switch's state-1 bonus is not added by this call;
			// the branch applies its own hp and speed bonus.
			if (kind == 20 && GameData.upgrades[1] == 1) {
				attack += MMain.percent(attack, 20, 100);
			} else if (kind == 12 && GameData.upgrades[2] == 1) {
				attack += MMain.percent(attack, 20, 100);
				rate = stats[4] + 3;
			} else if ((kind == 8 || kind == 10) && (GameData.upgrades[3] == 1)) {
				maxHp += MMain.percent(maxHp, 30, 100);
				moveSpeed += 10;
			} else if (kind == 7 && GameData.upgrades[4] == 1) {
			    maxHp += MMain.percent(maxHp, 30, 100);
                moveSpeed += 10;
                state = 1;
            }
		} else {
			// Kinds 57 to 60 gain flat amounts from unitLevels[16]. For example, level 5 gives +20
			// hp and +2 attack.
			if (57 <= kind && kind <= 60) {
				maxHp += (GameData.unitLevels[16] * 4);
				attack += (GameData.unitLevels[16] / 2);
			} else if (kind == 85) {
			    int s = GameData.heroLevels[1];
				maxHp += MMain.percent(maxHp, s, 100);
				attack += MMain.percent(attack, s, 100);
			} else if (kind >= 100) {
			    // The hero level index is kind - 100, so any kind of 100 or more must stay within
			    // heroLevels.
			    int s = GameData.heroLevels[kind - 100];
				maxHp += MMain.percent(maxHp, s, 100);
				attack += MMain.percent(attack, s, 100);
			}
		}
		// hp starts full at the final maxHp, after every bonus above.
		hp = maxHp;
	}

	@Override
	public void update() {
		super.update();
		// Dead or paused units stop here, after Actor.update has already run.
		if (dead || paused)
			return;
		BattleUnit partner = game.lastHitAlly;
		// atLastFrame is true when step is at the second-to-last entry of the current pattern row;
		// for a row of length 8 that is step 6. It is only recomputed while phase indexes
		// patterns, so otherwise it keeps its old value.
		if (phase < patterns.length)
			atLastFrame = patterns[phase].length - 2 == step;
		if (kind == 103) {
			// Kind 103 repeats its nearby hit every 20 frameTick values with the final flag true,
			// whatever the phase.
			if (this.frameTick % 20 == 0) {
				game.hitUnitsNear((byte) 6,
						(byte) 0, this, 300, true);
			}
		}
		// Phase 0 chooses the next action at the end of each pattern pass and then rewinds step to
		// 0. Throughout, a findTarget result counts as found only when it exceeds power.
		if (phase == 0) {
			if (atLastFrame) {
				if (kind == 11) {
					// 뒤쪽을 먼저 살피고, 없으면 앞쪽을 살핌
					result = game.findTarget(this.getX(),
							(byte) 0, kind, -range, -power);
					// When a target is found behind, kind 11 turns and strikes only in screenMode
					// 2. In other screen modes it does nothing this pass.
					if (result > power) {
						if (game.screenMode == 2) {
							this.setFacing((byte) 1);
							this.strike();
						}
					} else {
						this.setFacing((byte) 0);
						result = game.findTarget(this.getX(),
								(byte) 0, kind, power, range);
						if (result > power) {
							if (game.screenMode == 2) {
								this.strike();
							}
						} else {
							this.setAction((byte) 0);
						}
					}
				} else if (kind == 18) {
					// Kind 18 can strike twice in one pass: once for a found target, and again for
					// a partner (game.lastHitAlly) in range that is hurt or locked. Out of range,
					// it sets its action toward a partner of another kind that needs help.
					result = game.findTarget(this.getX(),
							(byte) 0, kind, power, range);
					if (result > power) {
						this.strike();
					}
					if (partner != null && partner.alive) {

						if (Math.abs(partner.getX() - this.getX()) < range)
						{
							if (partner.hp < partner.maxHp)
								this.strike();
							else if (partner.locked)
								this.strike();
						} else
						{
							if (partner.kind != 18
									&& (partner.hp < partner.maxHp || partner.locked))
							{
								if ((partner.getX() - this.getX()) > 0)
									this.setAction((byte) 0);
								else
									this.setAction((byte) 1);
							}
						}
					} else {
						if (result > power)
							this.strike();
						else
							this.stay();
					}
				} else if (kind == 84) {
					// Kind 84 reverses its action when MMain.random(10) is below 2.
					if (MMain.random(10) < 2) {
						if (dir == 1)
							this.setAction((byte) 0);
						else
							this.setAction((byte) 1);
					}
				} else if (kind == 100) {
					result = game.findTarget(this.getX(),
							(byte) 0, kind, power, range);
					// Kind 100 casts instead of striking when MMain.random(10) is below 2. Kind
					// 101 uses the same draw but also needs cardCount under 5, and kind 105 casts
					// when the draw is below 3.
					if (result > power) {
						if (MMain.random(10) < 2)
							this.cast();
						else
							this.strike();
					} else {
						this.setAction((byte) 0);
					}
				} else if (kind == 101) {
					result = game.findTarget(this.getX(),
							(byte) 0, kind, power, range);
					if (result > power) {
						if (MMain.random(10) < 2
								&& game.cardCount < 5)
							this.cast();
						else
							this.strike();
					} else {
						this.setAction((byte) 0);
					}
				} else if (kind == 105) {
					result = game.findTarget(this.getX(),
							(byte) 0, kind, power, range);
					if (result > power) {
						if (MMain.random(10) < 3)
							this.cast();
						else
							this.strike();
					} else {
						this.setAction((byte) 0);
					}
				} else {
					// Kind 58 searches both ways. Units in mode 2 stay rather than strike when
					// they find something. With no find, kind 58 stays and hidden sprites keep
					// their current action.
					if (kind == 58)
						result = game.findTarget(this.getX(),
								(byte) 0, kind, -range, range); // 양방향 감지
					else
						result = game.findTarget(this.getX(),
								(byte) 0, kind, power, range);
					if (result > power)
					{
						if (mode == 2)
							this.stay();
						else
							this.strike();
					} else if (kind == 58) {
						this.stay();
					} else if (!sprite.hidden) {
						this.setAction((byte) 0);
					}
				}
				step = 0;
			}
		} else if (phase == 1) {
			if (dir == 1) {
				if (mode == 0) {
					if (game.screenMode == 3) {
						this.setFacing((byte) 0);
					} else {
						// A mode 0 unit moving with dir 1 turns to facing 0 at once in screenMode
						// 3, otherwise once x is 270 or more left of playerBaseX.
						if (this.getX() <= game.playerBaseX - 270) {
							this.setFacing((byte) 0);
						}
					}
				} else if (mode == 6) {
					if (partner != null && partner.alive) {
						if (Math.abs(partner.getX() - this.getX()) < range) {
							if ((partner.getX() - this.getX()) > 0)
								this.setFacing((byte) 0);
							else
								this.setFacing((byte) 1);
							this.strike();
						}
					} else {
						this.stay();
					}
				} else if (kind != 16 && kind != 17) {
					if (kind == 6 || kind == 7 || kind == 19) {
						// Kinds 6, 7 and 19 stop and face 0 once x + game.distance is left of
						// GameView.baseAreaLeft. Otherwise countdown drops once per pattern pass
						// and stops them when it reaches zero or less.
						if (this.getX() + game.distance < GameView.baseAreaLeft) {
							this.stay();
							this.setFacing((byte) 0);
						} else if (atLastFrame) {
							countdown--;
							if (countdown <= 0) {
								this.stay();
								this.setFacing((byte) 0);
							}
						}
					}
				} else {
					if (this.getX() <= game.playerBaseX) {
						this.setFacing((byte) 0);
					}
				}
			} else if (dir == 0) {
				if (mode == 0) {
					// In screenMode 2, a mode 0 unit within 30 of playerBaseX adds game.maxHp to
					// gold, sets flashing and turns to facing 1.
					if (game.screenMode == 2
							&& this.getX() >= game.playerBaseX - 30) {
						game.gold += game.maxHp;
						game.flashing = true;
						this.setFacing((byte) 1);
					}
				} else if (mode == 6) {
					result = game.findTarget(this.getX(),
							(byte) 0, kind, power, range);
					if (result > power)
						this.strike();
					else if (this.getX() > game.enemyBaseX - range)
						this.stay();
					if (partner != null && partner.alive) {
						if (Math.abs(partner.getX() - this.getX()) < range) {
							if (partner.hp < partner.maxHp)
								this.strike();
						}
					}
				} else if (57 <= kind && kind <= 60) {
					// Falling kinds 57 to 60 are pinned to GROUND_Y through setOffset, stay and
					// trigger vibration 0.
					if (this.getY() >= GameConstants.GROUND_Y) {
						this.setOffset(GameConstants.GROUND_Y );
						this.stay();
						game.setVib((byte) 0);
					}
				} else if (kind != 16 && kind != 17) {
					if (kind == 11) {
						result = game.findTarget(this.getX(),
								(byte) 0, kind, -range, -power);
						if (result > power) {
							if (game.screenMode == 2) {
								this.setFacing((byte) 1);
								this.strike();
							}
						} else {
							this.setFacing((byte) 0);
							result = game.findTarget(this.getX(),
									(byte) 0, kind, power, range);
							if (result > power) {
								if (game.screenMode == 2) {
									if (mode == 2)
										this.stay();
									else
										this.strike();
								}
							}
						}
					} else {
						result = game.findTarget(this.getX(),
								(byte) 0, kind, power, range);
						if (result > power) {
							if (mode == 2)
								this.stay();
							else
								this.strike();
						}
					}
				} else {
					if (this.getX() >= game.bossX) {
						this.setFacing((byte) 1);
					}
				}
			}
			if (atLastFrame) {
				step = 0;
				if (kind == 84)
					this.stay();
			}
			if (kind == 102) {
				// Kind 102 plays sound 69 at steps 1 and 7 of phase 1.
				if (step == 1 || step == 7)
					GameScene.soundManager.playSound(69, MMain.volumeFor(this.getX()));
			}
		} else if (phase == 2) {
			if (atLastFrame) {
				// At the last frame of phase 2, kinds 16 and 17 go back to moving in dir, with
				// kind 16 first launching missiles[2]; every other kind stays.
				if (kind == 16
						|| kind == 17) {
					if (kind == 16) {
						missiles[2].spawnTyped(this.getX()
								- GameView.identity(20), this.getY() - GameView.identity(20),
								(byte) 1);
						GameScene.soundManager.playSound(26, MMain.volumeFor(this.getX()));
					}
					this.setAction(dir);
				} else {
					this.stay();
				}
			} else {
				// 남은 반복 횟수만큼 시전 직전 프레임을 되풀이
				if (repeatLeft > 0) {
					// Each time step reaches castFrame - 2 it is moved back one and repeatLeft
					// drops. For example, repeatLeft 2 delays castFrame by two extra passes over
					// that frame.
					if (step == castFrame - 2) {
						step--;
						repeatLeft--;
					}
				}

				if (mode == 3) {
					if (step == castFrame) {
						// The first free sub unit whose moveType is not 3 or 11 spawns and ends
						// the update. Type 5 drops from 200 above ground at x + result, and type 1
						// gets a duration of result plus the scaled 30.
						for (int i = 0; i < subUnitCount; i++) {
							if (!subUnits[i].active) {
								if (subUnits[i].moveType != 3
										&& subUnits[i].moveType != 11)
								{
									if (subUnits[i].moveType == 5) {
										subUnits[i].spawn(this.getX()
												+ result,GameConstants.GROUND_Y
												- 200, moving);
										return;
									}
									subUnits[i].spawn(this.getX(), this.getY(),
											moving);
									if (subUnits[i].moveType == 1) {
										subUnits[i].setDuration(result + GameView.identity(30));
									}
									return;
								}
								// 3, 11 타입은 남은 발사체를 모두 위에서 떨어뜨림
								if (kind == 59) {
									subUnits[i].spawn(this.getX() - 200
											+ MMain.random(5) * 100,
											-120, moving);
									return;
								}
								// Other kinds do not return, so every free type 3 or 11 sub unit
								// spawns in one update, spaced 100 apart from x - 200 at random
								// heights above the screen.
								subUnits[i].spawn(this.getX() - 200 + i
										* 100, -MMain.random(5) * 120, moving);
							}
						}
					}
				} else if (mode == 6)
				{
					// After castFrame, every update deals damage, heals a live partner by attack
					// and unlocks it. At castFrame itself, missiles[2] is launched above the head.
					if (step > castFrame)
					{
						game.dealDamage(this, null, range, 100,
								(byte) 0, attack);
						if (partner != null && partner.alive) {
							partner.heal(attack);
							if (partner.locked)
								partner.setLocked(false);
						}
					} else if (step == castFrame)
					{
						missiles[2].spawnTyped(this.getX(), this.getY()
								- height - 50, (byte) 0);
					}
				} else if (mode == 5) {
					if (step == castFrame) {
						// In mode 5, act runs at castFrame, so slot release and charge reporting
						// happen before this unit's damage. Kind 58 uses a fixed reach of 200.
						act();
						if (kind == 58) {
							game.dealDamage(this, null, 200, 100,
									(byte) 2, attack);
						} else {
							game.dealDamage(this, null, power, range,
									(byte) 2, attack);
							GameScene.soundManager.playSound(23, MMain.volumeFor(this.getX()));
						}
					}
				} else if (mode == 1) {
					if (step == castFrame) {
						if (kind == 16) {
							// Kind 16 summons game.skillUnitKind ahead of itself. Kind 17's reach
							// depends on dir, and other kinds use power. Any dealDamage result
							// other than -1 triggers the sounds and effects below.
							game.addUnit(game.skillUnitKind, (byte) -1, this.getX() + GameView.identity(30), 0);
						} else {
							int hit;
							if (kind == 17) {
								if (dir == 0) {
									hit = game.dealDamage(this, null, 50,
											50, (byte) 2, attack);
								} else {
									hit = game.dealDamage(this, null, 100,
											50, (byte) 2, attack);
								}
							} else {
								hit = game.dealDamage(this, null, power,
										50, (byte) 0, attack);
							}
							if (hit != -1) {
								if (kind == 20)
								{
									if (game.lastHitEnemy != null) {
										// Kind 20 locks lastHitEnemy when it is not already locked
										// and MMain.random(10) is below 1, playing sound 17 and
										// vibration 0; otherwise it plays its own soundId.
										if (!game.lastHitEnemy.locked
												&& MMain.random(10) < 1)
										{
											game.lastHitEnemy.setLocked(true);
											GameScene.soundManager.playSound(17, MMain.volumeFor(this.getX()));
											game.setVib((byte) 0);
										} else {
											GameScene.soundManager.playSound(soundId, MMain.volumeFor(this.getX()));
										}
									} else {
										GameScene.soundManager.playSound(soundId, MMain.volumeFor(this.getX()));
									}
									// Upgrade 1 lowers the threshold from 7 to 6, so more draws
									// release sub units. Unlike kind 105, this loop spawns every
									// free sub unit, each with half the attack.
									if (MMain.random(10) > (GameData.upgrades[1] == 1 ? 6 : 7))
									{
										for (int i = 0; i < subUnitCount; i++) {
											if (!subUnits[i].active) {
												subUnits[i].spawn(this.getX(), this.getY(), moving);
												subUnits[i].strength = attack / 2;
											}
										}
										game.setVib((byte) 3);
									} else {
										game.setVib((byte) 0);
									}
								} else if (kind == 105) {
									if (MMain.random(10) < 4)
									{
										for (int i = 0; i < subUnitCount; i++) {
											if (!subUnits[i].active) {
												subUnits[i].spawn(this.getX(), this.getY(), moving);
												subUnits[i].strength = attack / 2;
												break;
											}
										}
										game.setVib((byte) 3);
									} else {
										game.setVib((byte) 0);
									}
									GameScene.soundManager.playSound(soundId, MMain.volumeFor(this.getX()));
								} else {
									GameScene.soundManager.playSound(soundId, MMain.volumeFor(this.getX()));
								}
							}
						}
					}
					if (kind == 17) {
						// Kind 17 keeps game.ended false during its first three steps.
						if (step < 3)
						{
							game.ended = false;
						}
					} else if (kind == 16 && step == 3) {
						GameScene.soundManager.playSound(43, MMain.volumeFor(this.getX()));
					}
				}
			}
		} else if (phase == 3) {
			if (atLastFrame) {
				this.stay();
			} else {
				if (kind == 100) {
					// Kind 100 releases one free sub unit at steps 7, 14 and 21, and returns on
					// those steps even if none is free.
					if (step == 7 || step == 14 || step == 21) {
						for (int i = 0; i < subUnitCount; i++) {
							if (!subUnits[i].active) {
								subUnits[i].spawn(this.getX(), this.getY(), moving);
								return;
							}
						}
						return;
					}
				} else if (kind == 101) {
					// Kind 101 spawns a kind 85 unit 50 ahead. The cast check in phase 0 caps
					// these at cardCount 5, and act lowers cardCount for kind 85.
					if (step == castFrame) {
                        game.addUnit((byte) 85, (byte) -1, this.getX() + 50, this.getY());
						game.addParticle(this.getX() + 50, GameConstants.GROUND_Y, (byte) 7, 1.0f);
					}
				} else if (kind == 105) {
					// At step 6, kind 105 hits 150 ahead, deals damage, plays sound 35, shakes the
					// screen and spawns at most one sub unit with half the attack.
					if (step == 6) {
						game.addParticle(this.getX() + 150, this.getY(), (byte) 10, 1.5f);
						game.hitArea(this.getX() + 150,
								150, (byte) 0, (byte) 4);
						game.dealDamage(this, null, 100, 50,
								(byte) 2, attack);
						GameScene.soundManager.playSound(35, MMain.volumeFor(this.getX()));
						game.setVib((byte) 3);
						for (int i = 0; i < subUnitCount; i++) {
							if (!subUnits[i].active) {
								subUnits[i].spawn(this.getX(), this.getY(), moving);
								subUnits[i].strength = attack / 2;
								return;
							}
						}
						return;
					}
				}
			}
		} else if (phase == 7) {
			waitTimer++;
			// Phase 7 deactivates the unit once waitTimer exceeds 10.
			if (waitTimer > 10) {
				setActive(false);
			}
		}
	}
}
