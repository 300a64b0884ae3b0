/*
 * Holds one level's state: its differences, lives, elapsed time, hint and mistake counters, result
 * and display texts. findItemAt hit-tests a touch point against each difference's outline, a
 * circle for shape type 1 and an even-odd polygon test otherwise, preferring differences not yet
 * found. checkWin and checkLoss set the result from the unsolved count and the lives. pendingHints
 * grows with hintsUsed until takePendingHints returns it and resets it.
 */
package com.welnora.findthedifference;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import model.Difference;

public class LevelState {
    private ArrayList items = new ArrayList();
    /**
     * Lives at the start and after either reset.
     */
    private final int initialLives = 3;
    private int lives = initialLives;
    private float livesTimeLeft;
    private float elapsedMillis;
    private float hintTimeLeft;
    private int pendingHints; // hints used since the last takePendingHints()
    private int hintsUsed;
    private int mistakes;
    private int pendingMistakes;
    private int levelId;
    /**
     * Reported by getWinBonus only once the level is won.
     */
    private int winBonus = 0;
    private GameResult result = LevelState.GameResult.NONE;

    private int score;
    private int bonus;

    private String footerText;
    private String title;
    private String author;
    private String tertiaryText;
    private String licenseText;
    private boolean valid = false;

    public enum GameResult {
        NONE,
        WON,
        LOOSED
    }

    /**
     * Inverse of getResultCode: 1 is WON, -1 LOOSED, any other code NONE.
     */
    static GameResult resultFromCode(int code) {
        return code == 1 ? GameResult.WON : code == -1 ? GameResult.LOOSED : GameResult.NONE;
    }

    /**
     * Shape type 1 is tested as a circle, every other type as a polygon.
     */
    private boolean hitsShape(Difference diff, int x, int y) {
        int type = diff.getShape();
        Point[] points = diff.getPoints();

        if (type == 1)
            return hitsCircle(x, y, points);
        else
            return hitsPolygon(x, y, points);
    }

    /**
     * Rebuilds a circle from outline points: the leftmost point gives the centre's y, the first
     * point strictly between the leftmost and rightmost x gives the centre's x, and the radius is
     * that x's distance to the rightmost x. At least one in-between point is required, or get(0)
     * throws. Points (0,50), (50,0), (100,50), (50,100) give centre (50,50), radius 50, so a touch
     * at (80,60), about 31.6 away, hits.
     */
    private boolean hitsCircle(int x, int y, Point[] points) {
        boolean isHit = false;

        Point minPoint = points[0];
        ArrayList inBetweenPoints = new ArrayList();
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        for (int i = 0; i < points.length; i++) {
            Point point = points[i];
            // Strict comparison keeps the first point when several share the smallest x.
            if (point.x < minX) {
                minPoint = point;
                minX = point.x;
            }
            if (point.x > maxX)
                maxX = point.x;
        }
        for (int i = 0; i < points.length; i++) {
            Point point = points[i];
            if (minX < point.x && maxX > point.x)
                inBetweenPoints.add(point);
        }
        Point innerPoint = (Point) inBetweenPoints.get(0);
        int centerX = innerPoint.x;
        int centerY = minPoint.y;
        float radius= Math.abs(centerX -maxX);
        double dist = Math.sqrt(Math.pow((x - centerX), 2.0D) + Math.pow((y - centerY), 2.0D));
        if (dist <= radius)
            isHit = true;
        return isHit;
    }

    /**
     * Even-odd ray casting after a bounding-box rejection; points exactly on the box edges pass
     * the first test.
     */
    private boolean hitsPolygon(int x, int y, Point[] shapePoints) {
        Point firstPoint = shapePoints[0];
        double minX = firstPoint.x;
        double maxX = firstPoint.x;
        double minY = firstPoint.y;
        double maxY = firstPoint.y;

        for (int i = 1; i < shapePoints.length; i++) {
            Point point = shapePoints[i];
            minX = Math.min(point.x, minX);
            maxX = Math.max(point.x, maxX);
            minY = Math.min(point.y, minY);
            maxY = Math.max(point.y, maxY);
        }

        if (x < minX || x > maxX || y < minY || y > maxY)
            return false;

        boolean isInside = false;
        int lastIndex = shapePoints.length - 1;
        // Each edge from shapePoints[lastIndex] to shapePoints[i] that straddles y toggles
        // isInside when its crossing lies right of x; the arithmetic is integer, so the crossing
        // is truncated. For square (0,0), (10,0), (10,10), (0,10) and touch (5,5), only the edges
        // at x 0 and x 10 straddle, and only 5 < 10 toggles, so the point is inside.
        for (int i = 0; i < shapePoints.length; lastIndex = i++)
            if (((shapePoints[i]).y > y) != ((shapePoints[lastIndex]).y > y) &&
                    x < ((shapePoints[lastIndex]).x - (shapePoints[i]).x) * (y - (shapePoints[i]).y)
                            / ((shapePoints[lastIndex]).y - (shapePoints[i]).y) + (shapePoints[i]).x)
                isInside = !isInside;
        return isInside;
    }

    /**
     * Chooses uniformly among unfound differences and throws ArithmeticException when all are
     * found or the list is empty.
     */
    public Difference pickRandomOpenItem() {
        Iterator<Difference> iterator;
        List<Difference> validDiffs = new ArrayList<Difference>();
        iterator = this.items.iterator();
        while (iterator.hasNext()) {
            Difference diff = iterator.next();
            if (!diff.isFound()) {
                validDiffs.add(diff);
            }
        }
        if (validDiffs.size() > 0) {
            return validDiffs.get(new Random().nextInt(validDiffs.size() ));
        }

        throw new ArithmeticException();
    }

    /**
     * A null result also counts as lost.
     */
    public boolean isLost() {
        if(this.result==null) return true;
        return this.result == GameResult.LOOSED;
    }

    /**
     * Restores lives and timers but keeps the current result.
     */
    public void resetLivesAndTimers(){
        this.lives=initialLives;
        this.livesTimeLeft =7000;
        this.hintTimeLeft =0f;
    }

    /**
     * Same as resetLivesAndTimers, but it also clears the result.
     */
    public void resetLevel(){
        this.result= GameResult.NONE;
        this.lives=initialLives;
        this.livesTimeLeft =7000;
        this.hintTimeLeft =0f;
    }

    public void setLives(int lives) {
        this.lives = lives;
    }

    public void addItem(Difference diff) {
        items.add(diff);
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }

    /**
     * Stored in milliseconds: 2.5 seconds becomes 2500.
     */
    public void setElapsedSeconds(float elapsedSeconds) {
        this.elapsedMillis = elapsedSeconds*1000f;
    }

    public void setScore(int score) {
        this.score = score;
    }

    /**
     * Counts toward both the total and the pending count read by takePendingHints.
     */
    public void recordHintUse() {
        hintsUsed++;
        pendingHints++;
    }

    public void setHintTimeLeft(float hintTimeLeft) {
        this.hintTimeLeft = hintTimeLeft;
    }

    public void setHintsUsed(int hintsUsed) {
        this.hintsUsed = hintsUsed;
    }

    public void setLevelId(int levelId) {
        this.levelId = levelId;
    }

    public void setWinBonus(int winBonus) {
        this.winBonus = winBonus;
    }

    public void setResult(GameResult result) {
        this.result = result;
    }

    public void setLicenseText(String licenseText) {
        this.licenseText = licenseText;
    }

    public void setFooterText(String footerText) {
        this.footerText = footerText;
    }

    /**
     * Counts toward both the total and pendingMistakes.
     */
    public void recordMistake() {
        mistakes++;
        pendingMistakes++;
    }

    public void setLivesTimeLeft(float livesTimeLeft) {
        this.livesTimeLeft = livesTimeLeft;
    }

    public void setMistakes(int mistakes) {
        this.mistakes = mistakes;
    }

    public void loseLife() {
        lives--;
    }

    public void gainLife() {
        lives++;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTertiaryText(String tertiaryText){
        this.tertiaryText=tertiaryText;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setBonus(int bonus) {
        this.bonus = bonus;
    }

    public boolean isValid(){
        return valid;
    }

    /**
     * delta is added to the millisecond total, unlike setElapsedSeconds, which takes seconds.
     */
    public void addElapsed(float delta) {
        elapsedMillis += delta;
    }

    public boolean isWon() {
        return result == GameResult.WON;
    }

    public boolean hasRemainingItems() {
        return countUnsolved() >0;
    }

    /**
     * Returns the first unfound difference containing the point, else the last found one
     * containing it, else null, so where shapes overlap an unfound one wins.
     */
    public Difference findItemAt(int x, int y) {
        Difference hit = null;
        Iterator<Difference> iterator = items.iterator();
        while(iterator.hasNext()){
            Difference difference = iterator.next();
            if(hitsShape(difference, x, y)){
                //return shape even if solved
                if(!difference.isFound())
                    return difference;
                else
                    hit=difference;
            }
        }
        return hit;
    }

    public boolean checkLoss(){
        // loseLife has no floor, so the count may be below 0 here.
        if(this.getLives()<=0) {
            result = GameResult.LOOSED;
            return true;
        }
        return false;
    }

    /**
     * An empty item list also counts as won.
     */
    public boolean checkWin(){
        if(this.countUnsolved() ==0) {
            result = GameResult.WON;
            return true;
        }
        return false;
    }

    public int getLives() {
        return lives;
    }

    public ArrayList getItems() {
        return items;
    }

    public int getItemCount() {
        return items.size();
    }

    public int countSolved() {
        int count = 0;
        for (Object o : items) {
            if (((Difference) o).isFound())
                count++;
        }
        return count;
    }

    /**
     * Truncates: 2999 ms gives 2.
     */
    public int getElapsedSeconds() {
        return (int) (elapsedMillis /1000f);
    }

    public Float getHintTimeLeft() {
        return hintTimeLeft;
    }

    public int getHintsUsed() {
        return hintsUsed;
    }

    /**
     * Returns the hints used since the previous call and resets that count to zero.
     */
    public int takePendingHints() {
        int value = pendingHints;
        pendingHints = 0;
        return value;
    }

    public int getLevelId() {
        return levelId;
    }

    /**
     * winBonus counts only after a win; otherwise the result is 0.
     */
    public int getWinBonus() {
        return result == GameResult.WON ? (winBonus) : 0;
    }

    public GameResult getResult() {
        return result;
    }

    public int getResultCode() {
        return (result == GameResult.WON) ? 1 : ((result == GameResult.LOOSED) ? -1 : 0);
    }

    public String getLicenseText() {
        return licenseText;
    }

    public float getLivesTimeLeft() {
        return livesTimeLeft;
    }

    public int getMistakes() {
        return mistakes;
    }

    public String getAuthor() {
        return author;
    }

    public int countUnsolved() {
        int count = 0;
        for (Object o : items) {
            if (!((Difference) o).isFound())
                count++;
        }
        return count;
    }

    public int getInitialLives() {
        return initialLives;
    }
}
