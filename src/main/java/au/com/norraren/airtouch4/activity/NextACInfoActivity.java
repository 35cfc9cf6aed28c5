/*
 * Subclass of ACInfoActivity whose next AC screen is ACInfoActivity itself.
 */
package au.com.norraren.airtouch4.activity;

public class NextACInfoActivity extends ACInfoActivity {

    @Override
    protected Class getNextAC() {
        return ACInfoActivity.class;
    }
}
