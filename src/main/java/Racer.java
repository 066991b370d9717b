final class Racer
{
    boolean airborne;
    int kind;
    int counter;
    private boolean paused;
    int speed;
    int[] bounds;
    int accel2;
    int baseRate;
    int[] hitBoxes;
    int[] lapDistances;
    int bandIndex;
    int defense;
    int attack;
    int phase2;
    int speed2;
    int target;
    private int delta;
    private int fallSpeed;
    int angle;
    private int cameraLag;
    int animFrame;
    private long lastTick;
    int cellX; // position
    private int cellY;
    int posY;
    int floorY; // y position the obj had before an update
    int heading;
    int launchA;
    int airTime;
    int cycle; // lap the racer is on
    private int peakAir;
    private int captureTicks;
    int bobPhase;
    private int altitudeOffset;
    private boolean airborne2;
    static boolean boosting;
    static int bossStart;
    private int idleTicks;
    int boostLane;
    int edgeSide;
    int dirTimer;
    boolean dead;
    int bonusDmg;
    boolean aggressive;
    private int holdTicks;
    int laneIndex;
    private static int minRange;
    private static int maxDamage;
    private static int comboCount;
    private static int bestScore;
    int blinkPhase;
    private int dragX;
    static boolean bumpedWall;
    static final int[][] colorPairs =
    {
        {0xA27E61,0xBA906D},
        {0x383D19,0x515527},
        {0x505050,0x404040},
    };
    static boolean gameOver;
    static long clockMillis = 0;

    final void tickTimer(int dt)
    {
        // comboCount is static, so all racers share this countdown. The first racer that takes it
        // to zero refills it.
        if((comboCount-=dt)<=0)
        {
            // baseRate must be nonzero.
            int speedPercent = speed2*100/baseRate;
            
            if(Engine.state==28)
            {
                comboCount+=327;
                maxDamage=Engine.randomRange(0,2);
                minRange=Engine.randomRange(0,2);
            }
            else if(boostLane!=0 && phase2!=0 && airTime==0 && speed2>0)
            {
                comboCount+=327;
                maxDamage=Engine.randomRange(0,2);
                minRange=Engine.randomRange(0,2);
            }
            else if(speedPercent<=10 && phase2 < 3)
            {
                maxDamage = 0;
                minRange = 0;
            }
            else
            {
                // Up to 40% gives level 0, up to 70% gives level 1, and above that gives level 2.
                // For example, speed2 50 with baseRate 100 gives level 1.
                int level = speedPercent<=40 ? 0 : speedPercent<=70 ? 1 : 2;
                if(phase2>=3)
                    level=2;
                comboCount+=Engine.timerSteps[level];
                maxDamage=Engine.randomRange(-1,2);
            }
        }
    }

    private void updatePosition(int dt)
    {
        // These fields keep the values from before this update.
        floorY = posY;
        launchA = heading;
        cellY = cellX;
        captureTicks = cycle;

        int decel;
        int rate;
        {
            int edgePenalty;
            if(boostLane!=0) switch(Engine.surfaceAt(edgeSide,cellX,3))
            {
                case 0 ->
                    edgePenalty=20;
                case 1 ->
                    edgePenalty=30;
                default ->
                    edgePenalty=0;
            }
            else
                edgePenalty=0;
            // For example, a slope value of 64 gives 64*360>>11 = 11, and line 124 then scales
            // decel by 144/100. A negative slope lowers decel.
            int slopeAngle = Engine.slopes[cellX]*360>>11;
            // Off the edge (boostLane nonzero), surface 0 cuts decel by 20% and surface 1 by 30%.
            // For example, accel2 1000 on surface 1 gives 700.
            decel = accel2*(100-edgePenalty)/100;
            decel = decel*(100+(slopeAngle<<2))/100;
        }
        {
            int edgePenalty;
            if(boostLane!=0) switch(Engine.surfaceAt(edgeSide,cellX,3))
            {
                case 0 ->
                    edgePenalty=10;
                case 1 ->
                    edgePenalty=20;
                default ->
                    edgePenalty=0;
            }
            else
                edgePenalty=0;
            int bonus = 0;
            if(phase2==3)
                bonus=Engine.bonusValue(3,9);
            else if(phase2==4)
                bonus=Engine.bonusValue(4,9);
            else if(phase2==5)
                bonus=Engine.bonusValue(5,9);
            else if(phase2==6)
                bonus=Engine.bonusValue(6,9);
            else if(phase2==7)
                bonus=Engine.fromFixed(Engine.bonusScale*Engine.bonusValue(7,9));
            int prevRate;
            if(bandIndex<=1)
                prevRate=0;
            else
                prevRate=hitBoxes[bandIndex-1];
            int rateSpan = hitBoxes[bandIndex]-prevRate;
            // For example, hitBoxes 300 then 500, lapDistances 4 and a penalty of 10 give
            // 200*90/400 = 45. Bands 0 and 1 both count from zero.
            rate = rateSpan*(100-edgePenalty+bonus)/(lapDistances[bandIndex]*100);
        }
        // kind 1 gains a larger rate from phase 3 on
        if(kind==1 && phase2>=3)
        {
            if(Engine.raceMode==2)
            {
                // Outside raceMode 2 the rate is multiplied by racers.length-blinkPhase. For
                // example, 6 racers with blinkPhase 0 give 6 times the rate, and the last
                // blinkPhase gives no gain.
                rate+=rate>>2;
            }
            else
                rate+=rate*(Engine.racers.length-blinkPhase-1);
        }
        if(kind==1||kind==3)
        {
            if(dead)
            {
                // A dead kind 1 or 3 racer is stopped while dirTimer is still below timeLimit.
                if(dirTimer<Rules.timeLimit)
                {
                    target = 0;
                    speed2 = 0;
                }
            }
            decel = decel*dragX/100;
        }
        if(Engine.curves[cellX]!=0)
        {
            if((kind==0&&animFrame==0 && ((Engine.curves[cellX]>0&&cameraLag<0) || (Engine.curves[cellX]<0&&cameraLag>0))) || kind==1||kind==2||kind==3||kind==7||kind==8)
            {
                if(speed2>=Settings.minSpeed)
                {
                    // The target drops by speed2/800. For example, 8000 gives 7990, and the result
                    // never goes below minSpeed.
                    target = speed2-(speed2/100>>3);
                    if(target<Settings.minSpeed)
                        target=Settings.minSpeed;
                }
            }
        }
        // While coasting, deceleration is halved when animFrame is 0, and phase2 1 has no
        // deceleration. Speed never goes below 0, and kinds other than 0 stay at or below
        // baseRate.
        if(target==0 || (phase2==0&&kind!=1))
        {
            if(animFrame!=0)
                delta = -Engine.fromFixed(decel*dt);
            else
                delta = -(Engine.fromFixed(decel*dt)>>1);
            if(phase2==1)
                delta=0;
            speed2 += delta;
            if(kind!=0)
                if(speed2>baseRate)
                    speed2=baseRate;
            if(speed2<0)
                speed2=0;
        }
        else if(target<speed2)
        {
            // Kind 1 brakes 8 times as hard. Steering against a curve with animFrame 0 brakes 1.75
            // times as hard, and other cases brake at 0.75 times.
            delta = dt*rate;
            if(kind==1)
                speed2 -= delta<<3;
            else if(Engine.curves[cellX]!=0)
            {
                if(animFrame==0)
                {
                    if((kind==0&&Engine.curves[cellX]>0&&cameraLag<0)||(Engine.curves[cellX]<0&&cameraLag>0))
                        speed2 -= delta+(delta>>1)+(delta>>2);
                    else
                        speed2 -= delta;
                }
                else
                    speed2 -= (delta>>1)+(delta>>2);
            }
            else
                speed2 -= (delta>>1)+(delta>>2);
            if(speed2<target)
                speed2=target;
        }
        else
        {
            if(bestScore>0)
                bestScore-=dt;
            speed2 += dt*rate;
            if(speed2>target)
                speed2=target;
        }
        // speed above 250 counts only a third
        int speed2d = speed2>Engine.toSpeed(250) ? Engine.toSpeed(250)+(speed2-Engine.toSpeed(250))/3 : speed2;
        int slopeBefore;
        if(kind == 0)
        {
            int rawAngle = angle;
            // 10*timeScale/1024 is integer division, so timeScale must be at least 103 or it
            // becomes zero and the division throws. For example, timeScale 102 gives 1020/1024 =
            // 0.
            fallSpeed = Engine.mulFixed(speed2d, dt) / (10 * Engine.timeScale / 1024);
            int lateralStep = Engine.mulFixed(Engine.sin(Engine.quarterAngle-rawAngle), fallSpeed);
            if(animFrame!=0)
                if(angle!=0)
                {
                    // While animFrame is set, steering replaces the lateral step with a fixed rate
                    // of 15, or 5 when angle is ±2.
                    int steer = Engine.mulFixed(Engine.toSpeed(15),dt)/(10*Engine.timeScale/1024);
                    if(angle==2 || angle==-2)
                        steer = Engine.mulFixed(Engine.toSpeed(5),dt)/(10*Engine.timeScale/1024);
                    lateralStep = angle>0? steer : -steer;
                }
            if(holdTicks<=0 && !(this==Engine.Game&&dead))
                posY += lateralStep;
            // Negative angles are shifted by fullAngle before sin, so its argument is never
            // negative.
            int forwardStep = Engine.fromFixed(Engine.sin(rawAngle<0 ? rawAngle+Engine.fullAngle : rawAngle)*fallSpeed);
            if(animFrame!=0)
                forwardStep=fallSpeed;
            fallSpeed = forwardStep;
            slopeBefore = Engine.slopes[cellX];
            advance(fallSpeed);
            bobPhase = Engine.slopes[cellX];
        }
        else
        {
            int rawAngle = angle;
            fallSpeed = Engine.mulFixed(speed2d, dt)/(10*Engine.timeScale/1024);
            int lateralStep = Engine.mulFixed(Engine.sin(Engine.quarterAngle-rawAngle), fallSpeed);
            int forwardStep = Engine.fromFixed(Engine.sin(rawAngle<0 ? rawAngle+Engine.fullAngle : rawAngle)*fallSpeed);
            if(kind!=3||kind != 7||kind != 8)
                posY += lateralStep;
            slopeBefore = Engine.slopes[cellX];
            advance(forwardStep);
            bobPhase = Engine.slopes[cellX];
        }
        // On track 2, cells 249 to 255, on lap 3 of the racer held in Engine.Game, a speed below
        // toSpeed(70) starts a fall. Faster racers take a half-speed jump instead.
        if(Engine.trackId==2 && cellX>=249 && cellX<=255 && Engine.Game.cycle==3)
        {
            int tmpSpeed2 = speed2;
            if(speed2<Engine.toSpeed(70))
            {
                Engine.beginFall();
                notifyEvent(null,16,speed2);
            }
            else
            {
                if(speed2<Engine.toSpeed(200))
                    speed2=Engine.toSpeed(200);
                int rawAngle = angle;
                fallSpeed = Engine.mulFixed(speed2d>>1, dt) / (10 * Engine.timeScale / 1024);
                int forwardStep = Engine.fromFixed(Engine.sin(rawAngle<0 ? rawAngle+Engine.fullAngle : rawAngle)*fallSpeed);
                slopeBefore = Engine.slopes[cellX];
                advance(forwardStep);
                bobPhase = -(Engine.slopes[cellX]+(Engine.slopes[cellX]>>1));
                if(kind==0)
                    Engine.markJump();
            }
            speed2=tmpSpeed2;
        }
        // forced jump over the segments starting at bossStart
        if(boosting && cellX>=bossStart && cellX<=bossStart+2)
        {
            // speed2 is saved and restored, so the raised value does not outlast this block.
            int tmpSpeed2 = speed2;
            if(speed2<Engine.toSpeed(200))
                speed2=Engine.toSpeed(200);
            int rawAngle = angle;
            fallSpeed = Engine.mulFixed(speed2d>>1, dt) / (10 * Engine.timeScale / 1024);
            int forwardStep = Engine.fromFixed(Engine.sin(rawAngle<0 ? rawAngle+Engine.fullAngle : rawAngle)*fallSpeed);
            slopeBefore = Engine.slopes[cellX];
            advance(forwardStep);
            // A negative bobPhase widens slopeBefore-bobPhase, which feeds the takeoff test below.
            bobPhase = -(70+cellX%100);
            if(kind==0)
                Engine.markJump();
            speed2=tmpSpeed2;
        }
        airborne2 = false;
        if(airTime==0)
        {
            // Takeoff needs the slope to drop by more than 4*fullAngle/360 across this step while
            // moving forward. For example, fullAngle 2048 gives a threshold of 22.
            if(slopeBefore-bobPhase>(4*Engine.fullAngle/360) && fallSpeed>0)
            {
                altitudeOffset = Engine.sin(Engine.quarterAngle-slopeBefore)*fallSpeed/dt;
                airTime = Engine.fromFixed(Engine.fromFixed(altitudeOffset)*dt);
                airTime-=Engine.fromFixed(Engine.sin(Engine.quarterAngle-bobPhase)*heading);
                peakAir = airTime;
                if(kind==0 && airborne)
                {
                    aggressive=true;
                    bonusDmg=Rules.jumpBonus;
                }
                if(airTime!=0)
                    if(kind==0)
                        Engine.playEffect(6,0);
            }
        }
        else
        {
            airTime += Engine.fromFixed(Engine.fromFixed(altitudeOffset)*dt);
            airTime-=Engine.fromFixed(Engine.sin(Engine.quarterAngle-bobPhase)*fallSpeed);
            if(airTime>peakAir)
                peakAir=airTime;
            // Gravity removes 2200 per time unit from the vertical speed.
            altitudeOffset -= dt*2200;
            if(airTime<=0)
            {
                airborne2 = true;
                if(kind==0||kind==3)
                    if(Engine.trackId==2 && cellX>=249 && cellX<=253 && Engine.Game.cycle==3)
                    {
                        Engine.beginFall();
                        notifyEvent(null,16,speed2);
                        speed2=0;
                        altitudeOffset=0;
                        airTime=0;
                    }
                if(boosting)
                {
                    boosting=false;
                    // Landing ends the forced jump, and bossStart -1 keeps the cell range check
                    // from matching again.
                    bossStart=-1;
                }
                // A hard landing bounces back up at a third of the fall speed. airTime 1 keeps the
                // next call on the airborne branch.
                if(dead && speed2>0 && altitudeOffset<-Engine.timeScale*1200)
                {
                    altitudeOffset=-(altitudeOffset/3);
                    airTime=1;
                }
                else if(altitudeOffset<-Engine.timeScale*1200 && bobPhase==0)
                {
                    altitudeOffset=-(altitudeOffset/3);
                    airTime=1;
                }
                else
                {
                    altitudeOffset=0;
                    airTime=0;
                }
                if(kind==0 && airborne)
                {
                    aggressive=false;
                    bonusDmg=0;
                }
            }
        }
        // The previous boostLane moves to idleTicks before it is recomputed. 0 means inside both
        // edges, 1 means one extent is past an edge, and 2 means both are past. When both edges
        // are crossed, edgeSide ends as 2.
        idleTicks = boostLane;
        boostLane=0;
        // Both 5+laneIndex and 5-laneIndex must be valid indexes into bounds.
        int leftExtent = posY-bounds[5+laneIndex];
        int rightExtent = posY+bounds[5-laneIndex];
        int top = topBound();
        if(leftExtent<top)
        {
            edgeSide=1;
            if(rightExtent<top)
                boostLane=2;
            else
                boostLane=1;
        }
        int bottom = bottomBound();
        if(rightExtent>bottom)
        {
            edgeSide=2;
            if(leftExtent>bottom)
            {
                boostLane=2;
                return;
            }
            boostLane=1;
        }
    }

    final int distanceScore(Racer cohesionRange2)
    {
        int otherLap,otherCell,otherOffset;
        int lap,cell,offset;
        lap=cycle;
        cell=cellX;
        offset=heading;
        otherLap=cohesionRange2.cycle;
        otherCell=cohesionRange2.cellX;
        otherOffset=cohesionRange2.heading;
        // unwrap the positions across the start line when the laps differ
        if(otherLap!=lap)
        {
            // When the laps differ, the cell in the first half of the track gets trackLength added
            // if the other cell is in the second half. A lower other lap is then raised to this
            // lap, so only a higher other lap changes the lap term.
            if(otherCell<Engine.trackLength>>1 && cell>Engine.trackLength>>1)
                otherCell+=Engine.trackLength;
            else if(cell<Engine.trackLength>>1 && otherCell>Engine.trackLength>>1)
                cell+=Engine.trackLength;
            if(otherLap<lap)
                otherLap=lap;
        }
        // The lap and cell difference is scaled by 1024 before the heading difference is added.
        // For example, on the same lap, cells 10 and 8 with headings 100 and 50 give 2048+50 =
        // 2098.
        return ((lap-otherLap)*Engine.trackLength+(cell-otherCell)<<10)+offset-otherOffset;
    }

    private static int wrappedDelta(int cycleA, int cellA, int cycleB, int cellB)
    {
        int diff = cycleA-cycleB;
        if(Math.abs(diff)>Engine.trackLength>>1)
            if(diff>0)
                diff-=Engine.trackLength;
            else
                diff+=Engine.trackLength;
        return (diff<<10)+cellA-cellB;
    }
    private int limitSpeed()
    {
        int edgePenalty = 0;
        if(boostLane!=0)
            switch(Engine.surfaceAt(edgeSide,cellX,3))
            {
                case 0 ->
                    edgePenalty=0;
                case 1 ->
                    edgePenalty=10;
                default ->
                    edgePenalty=0;
            }
        int cap = hitBoxes[bandIndex];
        // phase2 0 gives a limit of 0. Surface 1 past the edge trims 10%.
        int limited = (phase2>0 ? cap : 0)*(100-edgePenalty)/100;
        return Math.min(limited,cap);
    }

    private int topBound()
    {
        int leftCount = Engine.leftEdge(cellX);
        // For example, halfWidth 1000, laneWidth 200 and 2 left edges give -600.
        return -Engine.halfWidth+leftCount*Engine.laneWidth;
    }

    private int bottomBound()
    {
        int rightCount = Engine.rightEdge(cellX);
        return Engine.halfWidth-rightCount*Engine.laneWidth;
    }
}
