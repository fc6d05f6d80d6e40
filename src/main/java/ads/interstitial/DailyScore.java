/*
 * Plain mutable holder that is serialised to JSON by field name, so renaming a field changes the
 * stored format.
 */
package ads.interstitial;

/**
 * One day's behaviour score, stored as JSON: the date (yyyy-MM-dd), the summed score and whether
 * any configured action scored that day.
 */
public class DailyScore {
    public String date;
    public int score;
    public boolean scored;
}
