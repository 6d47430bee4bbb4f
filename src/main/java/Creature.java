/*
 * One fish of the aquarium: the hero or one of its two companions. Game reads the position,
 * animation row and frame to draw it centred on (posX, posY), and scripts it through a queue of
 * actions (wait, play an animation row, send a token to Game.handleToken, swim to a point). tick
 * runs once per frame: it works on the head of the queue, or, when the queue is empty and the AI
 * is on, lets the fish swim about its home and rest. Coordinates are those of the 180x180 board,
 * times come from GameCanvas.lastFrameTick and speeds are pixels per tick.
 */
import java.util.Random;

public class Creature {

    /** Frame length of every animation row, in ms. */
    private static final int FRAME_MS = 150;
    /** Room of the action queue, in actions. */
    private static final int QUEUE_SIZE = 32;

    private static final int AI_PICK = 0;
    private static final int AI_SWIM = 1;
    private static final int AI_REST = 2;

    private static final Random random = new Random();

    public int posX;
    public int posY;
    public int kind;
    public int anim;
    public int frame;
    public int frames;
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    public int height;
    public int hitX;
    public int hitY;
    public int moveSpeed;
    public boolean active;

    private long frameTime;
    /** Counts every wrap of frame back to 0, so action 2 can wait for whole cycles. */
    private int wraps;

    private int homeX;
    private int homeY;
    private int hideX;
    private int hideY;
    private int wanderSpeed = 1;
    private boolean aiEnabled;
    private int aiState;
    private int targetX;
    private int targetY;
    private long restUntil;

    /** Four ints per action (code, a, b, c), used as a ring from head. */
    private final int[] queue = new int[QUEUE_SIZE * 4];
    private int head;
    private int count;
    /** True once the head action has started; startTime and startWraps belong to it. */
    private boolean started;
    private long startTime;
    private int startWraps;

    public void init(int kind, boolean isHero) {
        this.kind = kind;
        frames = 4;
        if (isHero) {
            height = 24;
            moveSpeed = 3;
        } else {
            height = 14;
            moveSpeed = 2;
        }
        minX = 20;
        maxX = 160;
        minY = 40;
        maxY = 160;
        active = true;
        clearQueue();
        anim = 0;
        frame = 0;
        frameTime = GameCanvas.lastFrameTick;
        aiState = AI_PICK;
        updateHit();
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
        updateHit();
    }

    public void setHome(int x, int y) {
        homeX = x;
        homeY = y;
    }

    public void setHidePoint(int x, int y) {
        hideX = x;
        hideY = y;
    }

    /** h is 0..100; a happier fish wanders faster, 1 to 3 pixels per tick. */
    public void setHappiness(int h) {
        wanderSpeed = 1 + h / 50;
    }

    public void setAiEnabled(boolean on) {
        aiEnabled = on;
    }

    public void reset(boolean full) {
        clearQueue();
        aiEnabled = true;
        aiState = AI_PICK;
        active = true;
        anim = 0;
        frame = 0;
        frameTime = GameCanvas.lastFrameTick;
    }

    public boolean isBusy() {
        return count > 0;
    }

    public void clearQueue() {
        head = 0;
        count = 0;
        started = false;
    }

    /** Appends an action; when the queue is full the action is dropped. */
    public void enqueue(int action, int a, int b, int c) {
        if (count == QUEUE_SIZE) {
            return;
        }
        int i = ((head + count) % QUEUE_SIZE) * 4;
        queue[i] = action;
        queue[i + 1] = a;
        queue[i + 2] = b;
        queue[i + 3] = c;
        count++;
    }

    /** Swim to (x, y) at the normal speed; z is not used. */
    public void enqueue(int x, int y, int z) {
        enqueue(4, x, y, moveSpeed);
    }

    /** Swim toward (x, y), kept inside the swim bounds; the flags are not used. */
    public void queueSwimInBounds(int x, int y, boolean b1, boolean b2) {
        x = Math.max(minX, Math.min(maxX, x));
        y = Math.max(minY, Math.min(maxY, y));
        enqueue(4, x, y, moveSpeed);
    }

    public boolean hits(int x, int y, int r) {
        int dx = hitX - x;
        int dy = hitY - y;
        return dx * dx + dy * dy <= r * r;
    }

    public void tick() {
        long now = GameCanvas.lastFrameTick;
        // The AI only runs on ticks that began with nothing queued, so a move that ends this
        // tick is not followed by a wander step in the same tick.
        boolean idle = count == 0;
        while (count > 0) {
            int i = head * 4;
            int action = queue[i];
            int a = queue[i + 1];
            int b = queue[i + 2];
            int c = queue[i + 3];
            if (!started) {
                started = true;
                startTime = now;
                if (action == 2) {
                    anim = a;
                    frame = 0;
                    frameTime = now;
                }
                startWraps = wraps;
            }
            if (action == 3) {
                // Popped before the call: token 10 restarts the level, which clears this queue
                // and may fill it again.
                pop();
                if (a == 4) {
                    setPosition(hideX, hideY);
                    active = true;
                } else if (a == 5) {
                    active = false;
                }
                Game.handleToken(a, b);
                continue;
            }
            boolean done;
            if (action == 1) {
                done = now - startTime >= a;
            } else if (action == 2) {
                done = c == 2 ? wraps - startWraps >= b : now - startTime >= b;
            } else if (action == 4) {
                done = stepToward(a, b, c);
            } else {
                done = true;
            }
            if (!done) {
                break;
            }
            pop();
            // At most one swim step per tick.
            if (action == 4) {
                break;
            }
        }
        if (idle && aiEnabled) {
            wander(now);
        }
        if (now - frameTime >= FRAME_MS) {
            frameTime = now;
            if (++frame >= frames) {
                frame = 0;
                wraps++;
            }
        }
        updateHit();
    }

    private void pop() {
        head = (head + 1) % QUEUE_SIZE;
        count--;
        started = false;
    }

    /** Swim about home: pick a point near it, swim there with row 1, rest 0.5-2 s with row 0. */
    private void wander(long now) {
        if (aiState == AI_REST) {
            if (now < restUntil) {
                return;
            }
            aiState = AI_PICK;
        }
        if (aiState == AI_PICK) {
            targetX = Math.max(minX, Math.min(maxX, homeX + random.nextInt(61) - 30));
            targetY = Math.max(minY, Math.min(maxY, homeY + random.nextInt(61) - 30));
            aiState = AI_SWIM;
        }
        setRow(1);
        if (stepToward(targetX, targetY, wanderSpeed)) {
            setRow(0);
            restUntil = now + 500 + random.nextInt(1501);
            aiState = AI_REST;
        }
    }

    /** Changes the row only when it differs, so a running cycle is not restarted. */
    private void setRow(int row) {
        if (anim != row) {
            anim = row;
            frame = 0;
            frameTime = GameCanvas.lastFrameTick;
        }
    }

    /**
     * One step of at most speed pixels toward (x, y); returns true on arrival. The longer axis
     * moves the full speed and the other in proportion, so the fish swims in a straight line
     * and lands exactly on the target.
     */
    private boolean stepToward(int x, int y, int speed) {
        int dx = x - posX;
        int dy = y - posY;
        int dist = Math.max(Math.abs(dx), Math.abs(dy));
        if (dist <= speed) {
            posX = x;
            posY = y;
            return true;
        }
        posX += dx * speed / dist;
        posY += dy * speed / dist;
        return false;
    }

    /** The hit point is where the fish swims to, so a fish that reaches food touches it. */
    private void updateHit() {
        hitX = posX;
        hitY = posY;
    }
}
