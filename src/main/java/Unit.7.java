final class Unit {
    int actionId;
    boolean airborne;
    Sprite sprite;
    int kind;
    int extraValue;
    int extraState;
    int extraCount;
    int defense;
    int attack;
    int extraTimer;
    int speed2;
    int angle;
    int posY;
    int baseX;
    private int groundSpeed;
    int dirTimer;
    private boolean facingLeft;
    private int coasting;
    private int aiMode;
    private static int musicTrack;
    static Sprite altSprite = null;
    static Sprite bulletSprite = null;
    static final int[][] colorPairs = {{10649185, 12226669}, {3685657, 5330215}, {5263440, 4210752}};
    static boolean autoPlay;

    private void drawActor(int screenX, int screenY) {
        int frame = -1;
        int overlayFrame = -1;
        boolean visible;
        int alpha;
        int flip;
        // dirTimer picks the pose: above the ninety-percent mark is frame 0, between seventy and
        // ninety percent on the ground is the hidden frame 27, and anything else is frame 9. Kind
        // 2 is never drawn through the visible path.
        if(dirTimer > FixedPointThresholds.fixedNinetyPct) {
            visible = true;
            if(kind == 0) {
                frame = 0;
                overlayFrame = 0;
            } else if(kind == 1) {
                frame = 0;
            } else if(kind == 3) {
                frame = 2;
            } else if(kind == 2) {
                visible = false;
            } else if(kind == 7) {
                frame = 2;
            }
        } else if(dirTimer > FixedPointThresholds.seventyPctOfMax && !airborne) {
            visible = false;
            if(kind == 0) {
                frame = 27;
                overlayFrame = 13;
            } else if(kind == 1) {
                frame = 27;
            } else if(kind == 3) {
                frame = 27;
            } else if(kind != 2) {
                if(kind == 7) {
                    frame = 27;
                }
            }
        } else {
            visible = true;
            if(kind == 0) {
                frame = 9;
                overlayFrame = 13;
            } else if(kind == 1) {
                frame = 9;
            } else if(kind == 3) {
                frame = 9;
            } else if(kind == 2) {
                visible = false;
            } else if(kind == 7) {
                frame = 9;
            }
        }

        // mode 3 uses the alternate frame set, offset by 12
        if(Game.gameMode == 3 && Game.player.defense == 0) {
            frame += 12;
        }

        // aiMode keeps the frame with the mode 3 offset still applied. The offset is removed
        // further down.
        aiMode = frame;
        // Multiplying by 100 before fromFixed keeps the fractional part of groundSpeed in alpha
        // instead of truncating it first.
        alpha = Game.fromFixed(100 * groundSpeed);
        // coasting selects the tint cell, so it is capped at 8 here. It is then incremented after
        // drawing, so drawn values stay within 0..8.
        if(coasting > 8) {
            coasting = 8;
        }

        if(facingLeft) {
            flip = 0;
        } else {
            flip = 1;
        }

        if(sprite != null && defense >= 0) {
            if(kind == 0) {
                // For kind 0 in autoPlay, musicTrack replaces defense as the sprite frame.
                sprite.setFrame(autoPlay?musicTrack:defense);
            } else {
                sprite.setFrame(defense);
            }
        }

        int overlayFlags;
        if(visible) {
            if(kind == 0) {
                sprite.drawCell(Game.graphics, frame, screenX, screenY, flip, 0, 0);
                // The body cell above used the offset frame. The base index is restored so that
                // the frame 9 test and measureHeight below use the unshifted set.
                if(Game.gameMode == 3 && Game.player.defense == 0) {
                    frame -= 12;
                }

                // Any exception skips the remaining overlay layers for this frame. The body cell
                // already drawn stays on screen.
                try {
                    // This equals !(airborne && frame == 9), so airborne units in frame 9 get no
                    // overlay.
                    if(!airborne || airborne && frame != 9) {
                        int height = sprite.measureHeight(frame);
                        // Bit 0 of the child flags on the frame's last row is ORed with flip.
                        overlayFlags = sprite.getChildFlags(frame, height - 1) & 1 | flip;
                        if(!airborne && frame == 9 && posY <= 0) {
                            overlayFlags = 0;
                        }

                        // The overlay alternates every frame while speed2 is nonzero and holds at
                        // 0 otherwise.
                        int overlayFlip = Game.frameCount & 1;
                        if(speed2 == 0) {
                            overlayFlip = 0;
                        }

                        altSprite.setFrame(attack);
                        altSprite.drawFrame(Game.graphics, overlayFrame, overlayFlip, screenX, screenY, overlayFlags, 0, 0);
                        Game.unitSprites[Game.actionTable[actionId][6]].drawCell(Game.graphics, frame, screenX, screenY, flip, 0, 0);
                    }
                } catch (Exception e) {
                    ;
                }
            }

            if(kind == 1) {
                if(!airborne) {
                    Game.unitSprites[1].drawCellTinted(Game.graphics, 13, coasting, screenX, screenY, flip, alpha);
                } else {
                    sprite.drawCellAlpha(Game.graphics, 9, screenX, screenY, flip, alpha);
                }
            } else if(kind == 3) {
                Game.unitSprites[1].drawCellTinted(Game.graphics, 13, coasting, screenX, screenY, flip, alpha);
            } else if(kind == 2) {
                Game.unitSprites[1].drawCellTinted(Game.graphics, 13, coasting, screenX, screenY, flip, alpha);
            } else if(kind == 7) {
                Game.unitSprites[1].drawCellTinted(Game.graphics, 13, coasting, screenX, screenY, flip, alpha);
            }
        } else {
            if(Game.gameMode == 3 && Game.player.defense == 0) {
                frame -= 12;
            }

            if(kind == 0) {
                try {
                    bulletSprite.drawCell(Game.graphics, frame, screenX, screenY, flip, 0, 0);
                } catch (Exception e) {
                    ;
                }
            } else if(!airborne && (kind == 1 || kind == 2)) {
                Game.unitSprites[1].drawCellTinted(Game.graphics, 13, coasting, screenX, screenY, flip, alpha);
            } else if(airborne) {
                sprite.drawCellAlpha(Game.graphics, 9, screenX, screenY, flip, alpha);
            } else if(kind == 3) {
                Game.unitSprites[1].drawCellTinted(Game.graphics, 13, coasting, screenX, screenY, flip, alpha);
            } else if(kind == 7) {
                Game.unitSprites[1].drawCellTinted(Game.graphics, 13, coasting, screenX, screenY, flip, alpha);
            }
        }

        // coasting advances once every three frames.
        if(Game.frameCount % 3 == 0) {
            ++coasting;
        }

    }

    private void drawIndicator(int screenX, int screenY, int depth) {
        // Only kinds 1, 3, 7 and 8 get an indicator. Kind 8 keeps the current colour and cell 0.
        if(kind == 3 || kind == 1 || kind == 7 || kind == 8) {
            int distance = distanceTo(Game.player);
            if(kind == 1) {
                Game.graphics.setColor(16711680);
            } else if(kind == 3 || kind == 7) {
                Game.graphics.setColor(255);
            }

            short spriteIndex = Game.animTable[36][151][6];
            short cell = 0;
            if(kind == 3 || kind == 7) {
                cell = Game.animTable[36][151][7];
            } else if(kind == 1) {
                cell = Game.animTable[36][150][7];
            }

            // Nothing is drawn while the HUD is hidden or while gameState is 30.
            if(!Game.hudHidden && Game.gameState != 30) {
                if(distance > -300) {
                    // near but off screen: arrow at the screen edge
                    if(distance < 1000) {
                        if(screenX >= 320) {
                            Game.hudSprites[spriteIndex].drawCell(Game.graphics, cell, 305, 180, 6, 0, 0);
                        } else if(screenX <= 0) {
                            Game.hudSprites[spriteIndex].drawCell(Game.graphics, cell, 20, 180, 4, 0, 0);
                        }
                    }
                } else {
                    if(depth > Game.viewDepth << 1) {
                        // Projects by depth: screenX 160 at depth 4096 gives 160 * 8192 / 4096 =
                        // 320.
                        screenX = (screenX << 13) / depth;
                    }

                    Game.hudSprites[spriteIndex].drawCell(Game.graphics, cell, screenX, 266, 0, 0, 0);
                }
            }
        }

    }

    // draws a slanted band of lines below the given point
    private final void drawSpokes(int screenX, int screenY) {
        int negAngle = -angle;
        int offsetX = screenX - baseX;
        // The first term is 50 times cos/sin of -angle. Half the offset from baseX is added, so a
        // unit 40 px right of baseX leans 20 px more.
        int slant = (50 * Game.sin(Game.quarterTurn - negAngle)) / Game.sin(negAngle) + (offsetX >> 1);
        int color = colorPairs[2][0];
        Game.graphics.setColor(color);

        // Eight lines 70 px long are drawn. Then columns -4 and +4 take the second colour as
        // edges.
        for(int i = -4; i < 4; ++i) {
            Game.drawLine(Game.graphics, screenX + i, screenY, screenX + i + slant, screenY + 70);
        }

        color = colorPairs[2][1];
        Game.graphics.setColor(color);
        Game.drawLine(Game.graphics, screenX - 4, screenY, screenX - 4 + slant, screenY + 70);
        Game.drawLine(Game.graphics, screenX + 4, screenY, screenX + 4 + slant, screenY + 70);
    }

    private static void drawLabel(int screenX, int screenY, int height, int scale) {
        // The label is raised by the fixed-point product height * scale plus 23 px.
        screenY = screenY - Game.fromFixed(height * scale) - 23;
        Game.hudSprites[59].drawCell(Game.graphics, 6, screenX - 8, screenY, 0, 0, 0);
    }


}
