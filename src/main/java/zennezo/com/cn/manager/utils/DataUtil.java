/*
 * Runs a background state machine that loads a device's data through ProtocolUtil and then keeps
 * the link alive. The data is the device version, the stock names, the category names, the custom
 * field names, each category's material ids, each material record and its description. Replies
 * arrive in the handler registered by setProcRecieve, which stores the data, moves state and sets
 * tick so the worker sends the next request soon. If no reply comes, the worker resends when tick
 * runs out. All data lives in static arrays shared by the worker, the handler and the public
 * getters, so init must run before anything else. login picks a stock, refresh and reconenct
 * restart loading, and tag reports update each material's presence, power and distance.
 */
package zennezo.com.cn.manager.utils;

import android.util.Log;

import zennezo.com.cn.manager.Entities.Card;
import zennezo.com.cn.manager.Entities.Category;
import zennezo.com.cn.manager.Entities.Material;
import zennezo.com.cn.manager.Entities.RfLable;

public class DataUtil {

    /**
     * Listener for link events: event is EVENT_LOGIN_OK with the login reply's result (0 on
     * success, the raw code plus 40 otherwise) or EVENT_DISCONNECT with 0.
     */
    public  interface CallBack {
        void onReceiveMsg(int event, int result);
    }

    /**
     * Sizes each stock's category table; the 32 indexes also serve as bit positions j in the int
     * categoryMask built by the material handler, so bit 31 is the highest one used.
     */
    public static final int CATEGROY_MAX = 32;
    /**
     * Four stocks; the stock-name reply is only stored when it carries exactly this many names.
     */
    public static final int STOCK_MAX = 4;
    /**
     * Five custom field names; the custom-name reply is only stored when cnt is exactly 5.
     */
    public static final int CUSTOM_MAX = 5;

    /**
     * Return codes of the public query methods; callLable adds RESULT_MAX to protocol send errors
     * so those never collide with these values.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_PARAM_WRONG = 1;
    public static final int RESULT_DATA_NOT_READY = 2;
    public static final int RESULT_DATA_NOT_ALL_READY = 3;
    public static final int RESULT_DATA_NO_DATA = 4;
    public static final int RESULT_NOT_LOGIN = 5;
    public static final int RESULT_MAX = 10;

    /**
     * Event codes passed as the first argument of CallBack.onReceiveMsg.
     */
    public static final int EVENT_LOGIN_OK = 1;
    public static final int EVENT_DISCONNECT = 2;

    // rssi thresholds used for the distance estimate
    private static final int L0 = -22;
    /**
     * Used by calMaterialDistance: a reading at or above L0 gives distance 0, one between L1 and
     * L0 a linear value, and one below L1 an exponential value offset by L2.
     */
    private static final int L1 = -32;
    private static final int L2 = -42;

    /**
     * Load steps, numbered in the order the worker walks them; getters test progress with < and
     * <=, so STATE_GET_DATA_FAIL (11), STATE_GET_MATERIL_OK (12) and STATE_DISCONNECT (13) all
     * rank past every load step.
     */
    private  static  final  int STATE_IDLE = 0;
    private  static  final  int STATE_GET_VER = 1;
    private  static  final  int STATE_GET_STOCK = 2;
    private  static  final  int STATE_GET_STOCK_OK = 3;
    private  static  final  int STATE_LOGIN = 4;
    private  static  final  int STATE_GET_CATEGORY = 5;
    private static final  int STATE_GET_COUSTOM = 6;
    private static final int STATE_GET_CATEGORY_MATERIAL = 7;
    private static final int STATE_GET_MATERIAL = 8;
    private static final int STATE_GET_MATERAIL_MARK = 9;
    private  static final int STATE_GET_MATERIL_OK = 12;
    private static final int STATE_DISCONNECT = 13;

    /**
     * Entered after ten failed data replies in a row; the worker then only sends handshakes, and
     * getMaterailPercent reports 101.
     */
    private static final int STATE_GET_DATA_FAIL = 11;


    /**
     * Current step, written by the worker thread, the reply handler and login, refresh and
     * reconenct.
     */
    private  static int state;
    /**
     * Countdown in worker loops of about 10 ms: the switch runs when it drops from 1 to 0, and a
     * tick left at 0 parks the machine until something sets it again; 600 is about 6 s before the
     * same request is resent.
     */
    private static int tick;
    /**
     * Load progress: 10 after the category names, 11 after the custom names, up to 21 during id
     * traversal, then material records add up to about 79 more, and 100 when the last record
     * arrives.
     */
    private static int loadPercent;
    /**
     * Material records received since loadPercent last grew; see the material handler for how it
     * is folded in.
     */
    private static int pAdd;
    /**
     * Set by a successful login reply, cleared by the receive timeout or a not-logged-in reply;
     * every step after login waits while it is false.
     */
    static boolean loginOk;
    private static String TAG = "DATA_UTIL";

    /**
     * Stock chosen by login; every category and material lookup uses it. categoryIndex and
     * materailIndex are cursors shared by the worker and the reply handler, and their meaning
     * depends on state: page start, category being traversed, position in materiaIds or position
     * in one category's ids.
     */
    static int stockIndex;
    static int categoryIndex;
    static int materailIndex;
    /**
     * Counts down once per loop; callLable sets 200 and a cmd 4 reply sets 100, and while it is
     * above 0 the description step waits.
     */
    static int callDelay;


    /**
     * rcvTimeout counts loops since the last received message and ends the login at 2000 (about 20
     * s); sndTimeout counts loops since the last successful send and drives handshakes and the
     * tick cut-off at 1200 (about 12 s).
     */
    static int rcvTimeout;
    static int sndTimeout;
    /**
     * Consecutive failed data replies of commands 6 to 10 together; any success of those resets
     * it.
     */
    private static int fail;

    static String devId;
    static String devFirmvwareVer;
    static String devVerDesc;

    /**
     * Text from the login and handshake replies, parsed only when getDevElc and getDevRunTime are
     * called.
     */
    static String powerLvl;
    static String devRunTime;

    /**
     * Makes init run once and keeps the worker loop going.
     */
    private static boolean initFlag;
    static CallBack callBack;


    /**
     * materialCnt is the number of used slots in materials (4096 at most); slots with flag 0 are
     * skipped by every search. materiaIds holds materialIdCnt distinct ids of the current stock
     * and fixes the order of material requests.
     */
    static int materialCnt;
    static int materialIdCnt;
    static long[] materiaIds;

    /**
     * Number of distinct ids to fetch; divisor for the material progress.
     */
    private static int stockMaterialTotal;

    /**
     * categories[stock][slot] has flag 1 for a used slot; categoryOk[stock] turns true once all
     * category names of that stock have arrived.
     */
    static Category[][] categories;
    static Material[] materials;
    static String[] stocks;
    static Boolean[]categoryOk;

    /**
     * Cards of the last callLable call, passed to the protocol send.
     */
    private static Card[] callLables;
    static String[] customs;

    /**
     * Allocates and resets all tables, initializes the protocol, registers the reply handler and
     * starts the worker thread; a second call does nothing.
     */
    public static void init() {
        if (!initFlag) {
            categories = new Category[STOCK_MAX][CATEGROY_MAX];
            stocks = new  String[STOCK_MAX];
            categoryOk = new Boolean[STOCK_MAX];
            customs = new String[CUSTOM_MAX];

            loginOk = false;
            stockIndex = 0;
            categoryIndex = 0;
            materailIndex = 0;

            stockMaterialTotal = 0;
            loadPercent = 0;
            rcvTimeout = 0;
            sndTimeout = 0;
            callDelay = 0;

            devId = "";
            devFirmvwareVer = "";
            devVerDesc = "";



            for (int i = 0; i < STOCK_MAX; i++) {
                categoryOk[i] = false;
                stocks[i] = "";
                for (int j = 0; j < CATEGROY_MAX; j++) {
                    categories[i][j] = new Category();
                }
            }

            materials = new Material[4096];
            materialCnt = 0;

            initFlag = true;

            // The handler is registered before the worker starts, so it is in place before the
            // first request is sent.
            ProtocolUtil.init();
            setProcRecieve();

            state = STATE_IDLE;
            // With tick 2 the second loop moves IDLE to STATE_GET_VER with tick 1, so the version
            // request goes out on the third loop, about 30 ms after start.
            tick = 2;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Counts loops for the once-a-second presence expiry pass below.
                    int tmp = 0;
                    while (initFlag) {
                        try {
                            // Each loop sleeps about 10 ms, and every counter here is measured in
                            // loops, so all durations are approximate and grow with the work done
                            // per loop.
                            Thread.sleep(10);
                        } catch (Exception e) {
                        }
                        if (callDelay > 0) {
                            callDelay--;
                        }

                        tmp++;

                        // Every 100 loops (about 1 s) each in-use material marked present (state
                        // 1) gets timeout raised by one, and at 15 (about 15 s) it returns to
                        // absent. The tag handler resets timeout to 0 on each sighting, so only
                        // unseen tags expire. Both sides hold the lock on materials while doing
                        // this.
                        if (tmp >= 100) {
                            // expire the present state of materials whose tags were not seen lately
                            if (materials != null) {
                                synchronized (materials) {
                                    for (int i = 0; i < materialCnt; i++) {
                                        if (materials[i].flag != 0) {
                                            if(materials[i].state == 1) {
                                                materials[i].timeout++;
                                                if (materials[i].timeout >= 15) {
                                                    materials[i].timeout = 0;
                                                    materials[i].state = 0;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            tmp = 0;
                        }

                        rcvTimeout++;
                        sndTimeout++;


                        // After 2000 loops with no message, a logged-in link is treated as lost.
                        // From the loaded state it goes to STATE_DISCONNECT, which only logs in
                        // again and keeps the data. From any earlier state it goes to STATE_LOGIN,
                        // whose login reply restarts category loading. The listener gets
                        // EVENT_DISCONNECT either way; when not logged in, only the counter
                        // restarts.
                        if(rcvTimeout >= 2000) {
                            rcvTimeout = 0;
                            if(loginOk) {
                                loginOk = false;
                                Log.w(TAG, "rcv Timeout, state:" + state);

                                if(state == STATE_GET_MATERIL_OK) {
                                    state = STATE_DISCONNECT;
                                    tick = 2;
                                } else {
                                    state = STATE_LOGIN;
                                    tick = 2;
                                }
                                if(callBack != null) {
                                    callBack.onReceiveMsg(EVENT_DISCONNECT, 00);
                                }
                            }
                        }


                        // Once 12 s pass without a successful send, a longer wait or a parked tick
                        // of 0 is cut to 2 loops. This wakes steps that end without setting tick,
                        // such as the description step after its last category. While sends keep
                        // failing, it also makes the retry come every 2 loops instead of every
                        // 100.
                        if(sndTimeout >= 1200 && (tick > 2 || tick == 0) ) {
                            tick = 2;
                        }


                        // A tick of 0 is parked: no step runs until tick is set again.
                        if (tick == 0)
                            continue;

                        // Decrementing first means tick 1 runs the switch in this same loop and
                        // tick 2 in the next.
                        tick--;

                        if (tick > 0)
                            continue;


                        // Each sending case follows one pattern: a failed send (nonzero) retries
                        // after 100 loops, and a successful one waits 600 loops and restarts
                        // sndTimeout. The reply handler normally sets tick to 1 long before that,
                        // so the 600-loop wait only runs out, and resends the same request, when
                        // no reply comes.
                        switch (state) {
                            case STATE_IDLE:
                                // IDLE only hands over to the version request on the next loop.
                                state = STATE_GET_VER;
                                tick = 1;
                                break;

                            // The version reply (cmd 0) moves on to STATE_GET_STOCK with tick 1.
                            case STATE_GET_VER:
                                if(ProtocolUtil.sndGetVerReq() != 0) {
                                    tick = 100;
                                } else {
                                    tick = 600; // wait 6s
                                    sndTimeout = 0;
                                }
                                Log.w(TAG, "state to sndGetVerReq.");
                                break;

                            // The stock-name reply (cmd 5) stores the names and moves to
                            // STATE_GET_STOCK_OK.
                            case STATE_GET_STOCK:
                                if (ProtocolUtil.proSndStockNameReq() != 0) {
                                    tick = 100;
                                } else {
                                    tick = 600;
                                    sndTimeout = 0;
                                }
                                Log.i(TAG, "state to sndStockNameReq.");
                                break;

                            // Holds here, checking every 100 loops, until login() picks a stock
                            // and sets STATE_LOGIN.
                            case STATE_GET_STOCK_OK:
                                tick = 100;
                                break;

                            // A successful login reply received in this state starts category
                            // loading.
                            case STATE_LOGIN:
                                if(ProtocolUtil.proSndLogInReq("android", 30) != 0 ) {
                                    tick = 100;
                                } else {
                                    sndTimeout = 0;
                                    tick = 600;
                                }

                                Log.i(TAG, "state to sndLogInReq.");
                                break;

                            // Asks for category names in pages starting at categoryIndex. The page
                            // size 7 matches the cnt < 7 end test in the category handler, which
                            // also moves on to custom names. A stock whose categories are already
                            // loaded goes straight to STATE_GET_COUSTOM.
                            case STATE_GET_CATEGORY:
                                // get category wait login ok
                                if(!loginOk) {
                                    tick = 100;
                                    break;
                                }

                                if (!categoryOk[stockIndex]) {
                                    if(ProtocolUtil.proSndCategoryReq(stockIndex, categoryIndex, 07) != 0)
                                        tick = 100;
                                    else {
                                        tick = 600;
                                        sndTimeout = 0;
                                    }

                                    Log.i(TAG, "state to sndCategoryReq, start : " + categoryIndex + ".");
                                    break;
                                } else {
                                    state = STATE_GET_COUSTOM;
                                    tick = 2;
                                }
                                break;

                            // The custom-name reply (cmd 9) moves on to
                            // STATE_GET_CATEGORY_MATERIAL.
                            case STATE_GET_COUSTOM:
                                if(!loginOk) {
                                    tick = 100;
                                    break;
                                }
                                if(ProtocolUtil.proMaterialCustomReq(stockIndex) !=  0) {
                                    tick = 100;
                                } else {
                                    tick = 600;
                                    sndTimeout = 0;
                                }
                                Log.i(TAG, "state to sndGetMaterialCustomeReq.");
                                break;


                            // Finds the next used category at or after categoryIndex and asks for
                            // its ids from the count already stored, 100 per page. The cmd 7
                            // handler appends the ids and moves categoryIndex on when a page is
                            // short. For example, 230 ids take offsets 0, 100 and 200, and the
                            // last page of 30 ends the category.
                            case STATE_GET_CATEGORY_MATERIAL:
                                if(!loginOk) {
                                    tick = 100;
                                    break;
                                }

                                int i;
                                for (i = categoryIndex; i < CATEGROY_MAX && i < CATEGROY_MAX; i++) {
                                    if (categories[stockIndex][i].flag == 1) {
                                        if (0 == ProtocolUtil.proTraverseMaterialReq(
                                                stockIndex, i,
                                                categories[stockIndex][i].materialCount, 100)) {
                                            tick = 600;
                                            sndTimeout = 0;
                                        } else
                                            tick = 100;
                                        Log.i(TAG, "state to sndTraverseMaterialReq.");
                                        break;
                                    }
                                }

                                // No used category is left, so the distinct id list is built and
                                // material requests start at 21 percent; the cmd 7 handler can
                                // make the same switch itself when categoryIndex passes the last
                                // slot.
                                if (i == CATEGROY_MAX) {
                                    calTotalMaterial();
                                    state = STATE_GET_MATERIAL;
                                    categoryIndex = 0;
                                    materailIndex = 0;
                                    tick = 1;
                                    loadPercent = 20 + 1;
                                    pAdd = 0;
                                    Log.i(TAG, "get category material Ok, state to STATE_GET_MATERIAL.");
                                }
                                break;

                            // Requests one record per id in materiaIds order. The cmd 8 handler
                            // gives each reply the id at materiaIds[materailIndex], so requests
                            // and replies stay matched only through this shared cursor.
                            case STATE_GET_MATERIAL:
                                if(!loginOk) {
                                    tick = 100;
                                    break;
                                }

                                if (materailIndex < materialIdCnt) {
                                    if(0 == ProtocolUtil.proMaterialReq(stockIndex, materiaIds[materailIndex])) {
                                        tick = 600;
                                        sndTimeout = 0;
                                    } else
                                        tick = 100;
                                    Log.i(TAG, "state to proMaterialReq.");
                                    break;
                                } else {
                                    Log.i(TAG, "get  material Ok, state to STATE_GET_MATERAIL_MARK.");
                                    loadPercent = 99 + 1;
                                    state = STATE_GET_MATERAIL_MARK;
                                    categoryIndex = 0;
                                    materailIndex = 0;
                                    tick = 1;
                                }

                                break;

                            // Fetches the description of each id of each used category that still
                            // lacks one, one request per pass. It waits while callDelay is above
                            // 0, which is about 2 s after a label call and about 1 s after a cmd 4
                            // reply.
                            case STATE_GET_MATERAIL_MARK:
                                if(!loginOk) {
                                    tick = 100;
                                    break;
                                }
                                if(callDelay > 0) {
                                    tick = 100;
                                    break;
                                }
                                // An id counts as done if its flag is set, or if its stored
                                // material has descLen 0 or already has a desc. Done ids are
                                // skipped without sending, so a stock whose descriptions are all
                                // known finishes in one pass with no requests. The first id still
                                // lacking a description is requested and the pass stops; the cmd
                                // 10 handler then moves the cursors on.
                                while (categoryIndex < CATEGROY_MAX) {
                                    if (categories[stockIndex][categoryIndex].flag == 0) {
                                        categoryIndex++;
                                        materailIndex = 0;
                                        continue;
                                    }

                                    while (materailIndex < categories[stockIndex][categoryIndex].materialCount) {
                                        int m;
                                        for (m = 0; m < materialCnt; m++) {
                                            if (materials[m].flag != 0 &&
                                                    materials[m].id == categories[stockIndex][categoryIndex].materialId[materailIndex]) {
                                                if (materials[m].descLen == 0 ) {
                                                    categories[stockIndex][categoryIndex].materialMarkFlag[materailIndex] = 1;
                                                } else if (materials[m].desc != "") {
                                                    categories[stockIndex][categoryIndex].materialMarkFlag[materailIndex] = 1;
                                                }

                                                break;
                                            }
                                        }

                                        if (categories[stockIndex][categoryIndex].materialMarkFlag[materailIndex] != 0) {
                                            materailIndex++;
                                            continue;
                                        }

                                        if (0 == ProtocolUtil.proMaterialMarkReq(
                                                stockIndex, categories[stockIndex][categoryIndex].materialId[materailIndex])) {
                                            tick = 600;
                                            sndTimeout = 0;
                                        } else
                                            tick = 100;
                                        Log.i(TAG, "state to proMaterialMarkReq.");
                                        break;
                                    }

                                    // A category whose ids all checked out moves the scan to the
                                    // next slot; otherwise a request is pending and the scan
                                    // stops.
                                    if (materailIndex == categories[stockIndex][categoryIndex].materialCount) {
                                        categoryIndex++;
                                        materailIndex = 0;
                                    } else {
                                        break;
                                    }
                                }

                                // Every category has been walked, so loading is complete. tick is
                                // not set here and stays 0 until the sndTimeout cut-off wakes the
                                // machine; the cmd 10 path sets its own delay instead.
                                if (categoryIndex == CATEGROY_MAX) {
                                    Log.i(TAG, "get  material mark Ok, state to STATE_GET_MATERIL_OK.");
                                    state = STATE_GET_MATERIL_OK;
                                    categoryIndex = 0;
                                    materailIndex = 0;
                                }
                                break;

                                // Keep-alive: checks every 100 loops and sends a handshake once 12
                                // s pass since the last successful send; a failed send is tried
                                // again at the next check. The cmd 3 reply refreshes power and run
                                // time.
                                case  STATE_GET_DATA_FAIL:
                                case STATE_GET_MATERIL_OK:
                                    tick = 100;
                                    if(sndTimeout >= 1200) {
                                        if(ProtocolUtil.proSndHandShakeReq() == 0) {
                                            Log.i(TAG, "state to proSndHandShakeReq.");
                                            sndTimeout = 0;
                                        }
                                    }
                                    break;

                                // Logs in again after link loss; the login reply sees a state
                                // other than STATE_LOGIN and returns straight to
                                // STATE_GET_MATERIL_OK, keeping the loaded tables.
                                case STATE_DISCONNECT:
                                    if(ProtocolUtil.proSndLogInReq("android", 30) != 0 ) {
                                        tick = 300;
                                    } else {
                                        sndTimeout = 0;
                                        tick = 600;
                                    }
                                    Log.i(TAG, "state disconnect to re sndLogInReq.");
                                    break;

                                default:
                                    break;
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Builds a fresh materiaIds from the used categories of the current stock, adding an id only
     * if a linear search does not find it, so the work grows with the square of the id count. For
     * example, category 0 with ids {5,7} and category 3 with {7,9} give {5,7,9} and materialIdCnt
     * 3. Called at the end of id traversal by either the worker or the cmd 7 handler.
     */
    private static void  calTotalMaterial() {
        materialIdCnt = 0;
        materiaIds = new long[4096];
        for (int i = 0; i < CATEGROY_MAX; i++) {
            if (categories[stockIndex][i].flag != 0) {
                for (int j = 0; j < categories[stockIndex][i].materialCount; j++) {
                    int k = 0;
                    for (k = 0; k < materialIdCnt; k++) {
                        if (materiaIds[k] == categories[stockIndex][i].materialId[j]) break;
                    }
                    if (k == materialIdCnt) {
                        materiaIds[materialIdCnt] = categories[stockIndex][i].materialId[j];
                        materialIdCnt++;
                    }
                }
            }
        }

        stockMaterialTotal = materialIdCnt;
        Log.i(TAG, "stockMaterialTotal :" + stockMaterialTotal);
    }


    /**
     * Returns 0 to 100 while loading, or 101 once loading has failed.
     */
    public static int getMaterailPercent() {
        if (state == STATE_GET_DATA_FAIL)
            return 101;

        return loadPercent;
    }

    /**
     * Selects a stock and restarts from STATE_LOGIN, returning RESULT_PARAM_WRONG for an index of 4
     * or more. If the same stock is already logged in it returns RESULT_OK without restarting. The
     * cursors are reset because category paging starts from categoryIndex, and the login reply
     * starts the loading.
     */
    public static int login(int stkidx) {
        if(stkidx >= STOCK_MAX)
            return RESULT_PARAM_WRONG;

        if(loginOk && stockIndex == stkidx)
            return RESULT_OK;

        loadPercent = 0;
        stockIndex = stkidx;
        state = STATE_LOGIN;
        materailIndex = 0;
        categoryIndex = 0;
        tick = 2;

        return RESULT_OK;
    }

    /**
     * Needs a state past STATE_LOGIN, which the fail and disconnect states also are. It discards
     * the current stock's categories and reloads from category names onward. The materials table
     * is kept, and the material handler updates entries with a matching id instead of adding new
     * ones.
     */
    public static int refresh() {

        if(state <= STATE_LOGIN)
            return  RESULT_NOT_LOGIN;

        categoryOk[stockIndex] = false;
        for (int i = 0; i < CATEGROY_MAX; i++) {
            categories[stockIndex][i] =  new Category();
        }
        loadPercent = 0;
        state = STATE_GET_CATEGORY;

        materailIndex = 0;
        categoryIndex = 0;
        tick = 2;


        return RESULT_OK;
    }

    /**
     * Clears the device info, all stock names and categories, frees every material slot, ends the
     * login and returns to STATE_IDLE, so the version request is sent again two loops later; slots
     * are then refilled from index 0.
     */
    public static void reconenct() {
        loginOk = false;
        devId = "";
        devFirmvwareVer = "";
        devVerDesc = "";
        int i,j,k;
        for (i = 0; i < STOCK_MAX; i++) {
            categoryOk[i] = false;
            stocks[i] = "";
            for (j = 0; j < CATEGROY_MAX; j++) {
                categories[i][j] = new Category();
            }
        }

        for (k = 0; k < materialCnt; k++) {
            materials[k].flag = 0;
        }

        loadPercent = 0;
        materialCnt = 0;

        state = STATE_IDLE;

        materailIndex = 0;
        categoryIndex = 0;
        tick = 2;
    }

    /**
     * Validates the cards, keeps the first cnt of them and sends only once loading is complete;
     * cnt may be at most cards.length. A protocol error comes back plus RESULT_MAX, so send error
     * 3 returns 13. A successful send sets callDelay to 200 (about 2 s), pausing description
     * requests, and restarts sndTimeout so the next handshake is pushed back.
     */
    public static int callLable(Card[] cards, int cnt) {
        if(cards == null)
            return  RESULT_PARAM_WRONG;
        if(!loginOk)
            return RESULT_NOT_LOGIN;
        if(cards.length == 0)
            return RESULT_PARAM_WRONG;
        if(cards.length > 40)
            return RESULT_PARAM_WRONG;

        // The cards are stored even when the call then returns RESULT_DATA_NOT_READY.
        callLables = new Card[cnt];
        for(int i = 0; i < cnt; i ++)
            callLables[i] = cards[i];


        if(state != STATE_GET_MATERIL_OK)
            return RESULT_DATA_NOT_READY;

        int ret = ProtocolUtil.proSndCallLableReq(callLables);
        if(ret != 0) {
            ret += RESULT_MAX;
        } else {
            callDelay = 200;
            sndTimeout = 0;
        }

        return  ret;
    }


    /**
     * Only one listener is held; a later call replaces the earlier one.
     */
    public static void setCallBack(final CallBack cb) {
        callBack = cb;
    }

    public static boolean isLoginOk() {
        return  loginOk;
    }

    /**
     * Empty until the version step has passed; otherwise the firmware version and its description
     * joined by a space.
     */
    public static String getDevVer() {
        if(state <= STATE_GET_VER)
            return "";

        return devFirmvwareVer + " " +  devVerDesc;
    }

    public static  String getDevId() {
        if(state <= STATE_GET_VER)
            return "";

        return devId;
    }

    /**
     * Turns powerLvl into a percentage. The voltage is (powerLvl + 200) / 100, kept within
     * 3.55..4.1 and mapped linearly from there onto 0..100, then truncated. For example, "190"
     * gives 3.90 V, then 0.35 * 100 / 0.55 = 63.6, returned as "63%". Text that fails to parse, or
     * a null value, gives "".
     */
    public static String getDevElc() {
        if(state <= STATE_LOGIN)
            return "";

        if(state == STATE_DISCONNECT)
            return "";

        double voltag;
        try {
            voltag = (Integer.parseInt(powerLvl) + 200) / 100.0;
            if(voltag >= 4.1) {
                voltag = 4.1;
            }
            if(voltag < 3.55) {
                voltag = 3.55;
            }
        } catch (Exception e) {
            return "";
        }
        return (int) ((voltag - 3.55) * 100.0 / (4.1 - 3.55)) + "%";
    }

    /**
     * Parsed devRunTime; -1 before login has passed, while disconnected, or when the text does not
     * parse.
     */
    public static long getDevRunTime() {
        if(state <= STATE_LOGIN)
            return -1;

        if(state == STATE_DISCONNECT)
            return -1;

        try {
            return  Long.parseLong(devRunTime);
        } catch (Exception e) {
            return  -1;
        }
    }

    /**
     * Copies at most min(4, names.length) stock names; available from STATE_GET_STOCK_OK onward.
     */
    public static int getStockName(String [] names) {
        if(names == null)
            return RESULT_PARAM_WRONG;

        if(state < STATE_GET_STOCK_OK)
            return RESULT_DATA_NOT_READY;

        for(int i = 0; i < STOCK_MAX && i < names.length; i++)
            names[i] = stocks[i];

        return RESULT_OK;
    }


    /**
     * Needs the current stock's categories complete. It copies names in slot order and stops at
     * the first unused slot, leaving the rest of names unchanged. This relies on the category
     * handler filling slots contiguously from 0.
     */
    public  static  int getCategoryName(String[] names) {
        if(names == null)
            return RESULT_PARAM_WRONG;

        if (!categoryOk[stockIndex]) {
            return RESULT_DATA_NOT_READY;
        }

        for (int i = 0; i < CATEGROY_MAX && i < names.length; i++) {
            if(categories[stockIndex][i].flag == 0)
                break;
            names[i] = categories[stockIndex][i].name;
        }

        return RESULT_OK;
    }

    /**
     * Available once state has passed STATE_GET_COUSTOM; copies at most min(5, names.length)
     * names.
     */
    public static int getMaterialCustom(String[] names) {
        if(names == null)
            return  RESULT_PARAM_WRONG;

        if(state <= STATE_GET_COUSTOM)
            return  RESULT_DATA_NOT_READY;

        for(int i = 0; i < CUSTOM_MAX && i < names.length; i++)
            names[i] = customs[i];

        return  RESULT_OK;
    }

    /**
     * Searches in-use entries of the current stock for a matching rfId and copies their fields
     * into the caller's object; strings are shared by reference, and the rssi history and keyPress
     * are not copied. Ready only after the material step has passed.
     */
    public static int getMaterialByRfId(long rfId, Material material) {
        if(state <= STATE_GET_MATERIAL)
            return RESULT_DATA_NOT_READY;

        for(int i = 0; i < materialCnt; i ++) {
            if(materials[i].flag != 0) {
                if(materials[i].stockId != stockIndex)
                    continue;
                if (materials[i].rfId == rfId) {
                    material.stockId =  stockIndex;
                    material.custom0 =  materials[i].custom0;
                    material.custom1 =  materials[i].custom1;
                    material.custom2 =  materials[i].custom2;
                    material.custom3 =  materials[i].custom3;
                    material.code =  materials[i].code;
                    material.desc =  materials[i].desc;
                    material.spec =  materials[i].spec;
                    material.id =  materials[i].id;
                    material.categoryMask =  materials[i].categoryMask;
                    material.state =  materials[i].state;
                    material.count = materials[i].count;
                    material.rfId = materials[i].rfId;
                    material.countMax = materials[i].countMax;
                    material.countMin = materials[i].countMin;
                    material.unit = materials[i].unit;
                    material.name = materials[i].name;
                    material.attr  = materials[i].attr;
                    material.distance = materials[i].distance;
                    material.power = materials[i].power;

                    return  RESULT_OK;
                }
            }
        }

        return RESULT_DATA_NO_DATA;
    }

    /**
     * Same search and copy as getMaterialByRfId, but matches code with equals.
     */
    public static int getMaterialByCode(String code, Material material) {
        if(state <= STATE_GET_MATERIAL)
            return RESULT_DATA_NOT_READY;

        for(int i = 0; i < materialCnt; i ++) {
            if(materials[i].flag != 0) {
                if(materials[i].stockId != stockIndex)
                    continue;
                if (materials[i].code.equals(code)) {
                    material.stockId =  stockIndex;
                    material.custom0 =  materials[i].custom0;
                    material.custom1 =  materials[i].custom1;
                    material.custom2 =  materials[i].custom2;
                    material.custom3 =  materials[i].custom3;
                    material.code =  materials[i].code;
                    material.desc =  materials[i].desc;
                    material.spec =  materials[i].spec;
                    material.id =  materials[i].id;
                    material.categoryMask =  materials[i].categoryMask;
                    material.state =  materials[i].state;
                    material.count = materials[i].count;
                    material.rfId = materials[i].rfId;
                    material.countMax = materials[i].countMax;
                    material.countMin = materials[i].countMin;
                    material.unit = materials[i].unit;
                    material.name = materials[i].name;
                    material.attr  = materials[i].attr;
                    material.distance = materials[i].distance;
                    material.power = materials[i].power;

                    return  RESULT_OK;
                }
            }
        }

        return RESULT_DATA_NO_DATA;
    }

    /**
     * Returns the idx-th in-use entry of the current stock, counting only those entries. The early
     * test compares idx with materialCnt, so a smaller idx can still find nothing. For example,
     * with slots 0..3 in stocks 0,1,0,0 and stockIndex 0, idx 2 gives slot 3.
     */
    public static int getMaterial(int idx, Material material) {
        if(state <= STATE_GET_MATERIAL)
            return RESULT_DATA_NOT_READY;

        if(idx >= materialCnt)
            return  RESULT_DATA_NO_DATA;
        int n = 0;
        for(int i = 0; i < materialCnt; i++) {
            if(materials[i].flag != 0) {
                if(materials[i].stockId != stockIndex)
                    continue;
                if(n == idx) {
                    material.stockId =  stockIndex;
                    material.custom0 =  materials[i].custom0;
                    material.custom1 =  materials[i].custom1;
                    material.custom2 =  materials[i].custom2;
                    material.custom3 =  materials[i].custom3;
                    material.code =  materials[i].code;
                    material.desc =  materials[i].desc;
                    material.spec =  materials[i].spec;
                    material.id =  materials[i].id;
                    material.categoryMask =  materials[i].categoryMask;
                    material.state =  materials[i].state;
                    material.count = materials[i].count;
                    material.rfId = materials[i].rfId;
                    material.countMax = materials[i].countMax;
                    material.countMin = materials[i].countMin;
                    material.unit = materials[i].unit;
                    material.name = materials[i].name;
                    material.attr  = materials[i].attr;
                    material.distance = materials[i].distance;
                    material.power = materials[i].power;

                    return  RESULT_OK;
                }
                n++;
            }
        }

        return RESULT_DATA_NO_DATA;
    }

    /**
     * Uses < rather than <=, so it already answers during the material step; it is also the one
     * copy that carries keyPress.
     */
    public static int getMaterialById(long id, Material material) {
        if(state < STATE_GET_MATERIAL)
            return RESULT_DATA_NOT_READY;

        for(int i = 0; i < materialCnt; i++) {
            if(materials[i].flag != 0) {
                if(materials[i].stockId != stockIndex)
                    continue;
                if (materials[i].id == id) {
                    material.stockId =  stockIndex;
                    material.custom0 =  materials[i].custom0;
                    material.custom1 =  materials[i].custom1;
                    material.custom2 =  materials[i].custom2;
                    material.custom3 =  materials[i].custom3;
                    material.code =  materials[i].code;
                    material.desc =  materials[i].desc;
                    material.spec =  materials[i].spec;
                    material.id =  materials[i].id;
                    material.categoryMask =  materials[i].categoryMask;
                    material.state =  materials[i].state;
                    material.count = materials[i].count;
                    material.rfId = materials[i].rfId;
                    material.countMax = materials[i].countMax;
                    material.countMin = materials[i].countMin;
                    material.unit = materials[i].unit;
                    material.name = materials[i].name;
                    material.attr  = materials[i].attr;
                    material.distance = materials[i].distance;
                    material.power = materials[i].power;
                    material.keyPress = materials[i].keyPress;

                    return  RESULT_OK;
                }
            }
        }
        return RESULT_DATA_NO_DATA;
    }

     /**
      * Takes the strongest (largest) reading of rssi[0..rssCnt-1], starting from rssi[0], and maps
      * it to a distance with integer results. For example, -20 gives 0; -30 gives 40 * (30 - 22) /
      * 10 = 32; -50 gives 100 * 10^((50 - 42) / 25) = 100 * 10^0.32, about 208.
      */
     static void calMaterialDistance(Material material) {
        if(material == null)
            return;

        int ret = 0;
        int rssi = material.rssi[0];

        for(int i = 0; i < material.rssCnt; i ++) {
            if (material.rssi[i] > rssi)
                rssi = material.rssi[i];
        }

        if(rssi < L0) {
            if (rssi < L1) {
                ret = (int) (100 * (Math.pow(10, (Math.abs(rssi) + L2) / 25.0f)));
            } else {
                ret = 40 * (Math.abs(rssi) + L0) / 10;
            }
        }

        material.distance = ret;
    }

    /**
     * Registers the handler for every ProtocolUtil reply: cmd selects the kind, result is 0 on
     * success, and args with cnt carry the data. Each case stores its data, moves state and
     * usually sets tick to 1 so the worker takes the next step on its next loop.
     */
    private static  void setProcRecieve() {

        ProtocolUtil.setCallBack(new ProtocolUtil.CallBack() {
            @Override
            public void onReceiveMsg(int cmd, int result, Object[] args, int cnt) {

                // event 11: tags received
                if(cmd != ProtocolUtil.EVENT_LABLE_NOTIFY)
                    Log.i(TAG, "proc event:" + cmd + ", result :" + result);

                // Any reply at all counts as a sign that the link is alive.
                rcvTimeout = 0;

                // Nonzero results are shifted by 40, so the raw code 7 becomes the 47 tested
                // below; the result == 0 tests later are unaffected, but the login event passes
                // the shifted value.
                if(result != 0) {
                    result += 40;
                }
                // not logged in
                if(result == 47) {
                    // Runs before the cmd switch for every command, so the reply's own data is
                    // dropped. A logged-in link is ended once, with EVENT_DISCONNECT. From the
                    // loaded state it goes to STATE_DISCONNECT for a plain re-login, and from any
                    // step past login it goes to STATE_LOGIN for a full reload; earlier states are
                    // left alone.
                    if(loginOk) {
                        loginOk = false;
                        Log.w(TAG, "rcv not longin , state:" + state);
                        if(state == STATE_GET_MATERIL_OK) {
                            state = STATE_DISCONNECT;
                            tick = 2;
                        } else if(state > STATE_LOGIN) {
                            state = STATE_LOGIN;
                            tick = 2;
                        }
                        if(callBack != null) {
                            callBack.onReceiveMsg(EVENT_DISCONNECT, 00);
                        }
                    }
                    return;
                }

                switch (cmd) {
                    // On a failed handshake the next step is delayed by 300 loops.
                    case ProtocolUtil.EVENT_HANDSHAKE_ACK: // hand shake ack
                        if (result == 0) {
                            powerLvl = args[0].toString();
                            devRunTime = args[1].toString();

                            Log.i(TAG, "rcv hand shank ack power : " + powerLvl + ", RunTime " + devRunTime);
                        } else {
                            tick = 300;
                        }
                        break;

                    // The device strings are stored only when at least three args arrive, but
                    // state advances on any success.
                    case ProtocolUtil.EVENT_GETVER_ACK: // device version
                        if (result == 0) {
                            if(args != null) {
                                if(cnt >= 3) {
                                    devId = args[0].toString();
                                    devFirmvwareVer = args[1].toString();
                                    devVerDesc = args[2].toString();
                                }
                            }

                            state = STATE_GET_STOCK;
                            Log.i(TAG, "get dev ver ok, state to STATE_GET_STOCK." +
                                    " devId: " + devId + ", ver:" + devFirmvwareVer + ", desc: " + devVerDesc);
                            tick = 1;
                        } else {
                            tick = 600;
                        }
                        break;

                    // Holds the description step for about 1 s through callDelay.
                    case ProtocolUtil.EVENT_CALLLABLE_ACK:
                        callDelay = 100;
                        break;

                    // Names are stored only when exactly four arrive. An empty name is replaced by
                    // fixed text followed by its 1-based index, so a blank third name ends in 3.
                    // STATE_GET_STOCK_OK then waits for login().
                    case ProtocolUtil.EVENT_GETSTOCK_ACK: // stock names
                        if (result == 0) {
                            if(cnt == STOCK_MAX) {
                                for(int i = 0; i < STOCK_MAX; i++) {
                                    stocks[i] = args[i].toString();
                                    if(stocks[i].isEmpty()) {
                                        stocks[i] = "未命名仓库" + (i + 1);
                                    }
                                }
                            }

                            state = STATE_GET_STOCK_OK;
                            Log.i(TAG, "get stock v ok, state to STATE_GET_STOCK_OK.");
                            tick = 100;
                        } else {
                            tick = 300;
                        }
                        break;

                    // The listener hears of every login reply first, with the shifted result. On
                    // success args[0] and args[1] are the power and run-time text. If the state is
                    // STATE_LOGIN, loading starts from categories; any other state, such as a
                    // re-login from STATE_DISCONNECT, goes straight back to loaded.
                    case ProtocolUtil.EVENT_LOGIN_ACK: // login
                        if(callBack != null)
                            callBack.onReceiveMsg(EVENT_LOGIN_OK, result);
                        if (result == 0) {
                            powerLvl = args[0].toString();
                            devRunTime = args[1].toString();
                            loginOk = true;

                            if(state == STATE_LOGIN) {
                                state = STATE_GET_CATEGORY;
                                tick = 1;
                                categoryIndex = 0;
                                Log.i(TAG, "login  ok, state to STATE_GET_CATEGORY." +
                                        " power : " + powerLvl + ", RunTime " + devRunTime);
                            } else {
                                state = STATE_GET_MATERIL_OK;
                                tick = 100;
                                Log.i(TAG, "relogin  ok, state to STATE_GET_MATERIL_OK.");
                            }
                        } else {
                            tick = 300;
                        }
                        break;

                    // Stores each name of a page into a new Category from categoryIndex on, never
                    // past slot 31. Progress grows by cnt / 2, capped at 10. For example, 10
                    // categories arrive as pages of 7 and 3: the index becomes 7 with progress 3,
                    // then 10 with progress 4, and the short page sets 10.
                    case ProtocolUtil.EVENT_GETCATEGORY_ACK: // categories
                        if(result == 0) {
                            final int total = CATEGROY_MAX;
                            int j = 0;
                            for (int i = categoryIndex; i < categoryIndex + cnt && i < total; i++) {
                                categories[stockIndex][i] = new Category();
                                categories[stockIndex][i].name = args[j++].toString();
                                categories[stockIndex][i].flag = 1;
                                categories[stockIndex][i].materialCount = 0;
                            }

                            categoryIndex += cnt;
                            if(loadPercent + (cnt >> 1) < 10) {
                                loadPercent += (cnt >> 1);
                            } else {
                                loadPercent = 10;
                            }
                            // A short page, or an index reaching slot 31, completes the stock's
                            // names and moves on to custom names.
                            if ((cnt < 7) || (categoryIndex >= total - 1)) {
                                categoryOk[stockIndex] = true;
                                categoryIndex = 0;
                                materailIndex = 0;
                                tick = 1;
                                loadPercent = 10;
                                state = STATE_GET_COUSTOM;

                                Log.i(TAG, "get category ok, state to STATE_GET_CATEGORY.");
                            }

                            // tick 1 either way, so the next page or the custom-name request goes
                            // out on the next loop.
                            tick = 1;
                            fail = 0;
                        } else {
                            // A failed page is retried 30 loops later; the tenth failure in a row
                            // ends loading in STATE_GET_DATA_FAIL.
                            fail++;
                            if(fail >= 10) {
                                state = STATE_GET_DATA_FAIL;
                            }
                            tick = 30;
                        }
                        break;

                    // Appends ids to the current category from its materialCount on, keeping at
                    // most 4096 ids per category. A page shorter than 100 completes the category
                    // and moves categoryIndex on, and the worker's scan then skips unused slots to
                    // the next used one. Progress grows by categoryIndex / 2, capped at 21.
                    case ProtocolUtil.EVENT_TRAVERSEMATERIAL_ACK: // material ids of a category
                        if(result == 0) {
                            int total = CATEGROY_MAX;
                            int j = 0;
                            int k = categories[stockIndex][categoryIndex].materialCount;

                            for(j = 0; j < cnt; j++) {
                                if(k + j >= Category.MATERIAL_MAX)
                                    break;
                                categories[stockIndex][categoryIndex].materialId[k + j] = Long.parseLong(args[j].toString());
                                categories[stockIndex][categoryIndex].materialMarkFlag[k + j] = 0;
                                categories[stockIndex][categoryIndex].materialCount++;
                            }

                            if(cnt < 100) { // category traverse Ok.
                                {
                                    // Passing the last slot ends id traversal here, with the same
                                    // effect as the worker's i == CATEGROY_MAX branch.
                                    if(++categoryIndex >= total) {
                                        categoryIndex = 0;
                                        materailIndex = 0;
                                        state = STATE_GET_MATERIAL;
                                        loadPercent = 20 + 1;
                                        pAdd = 0;
                                        calTotalMaterial();
                                    } else {
                                        if(loadPercent + (categoryIndex >> 1) < 21) {
                                            loadPercent += categoryIndex >> 1;
                                        } else {
                                            loadPercent = 21;
                                        }
                                    }
                                }
                            }

                            tick = 1;
                            fail = 0;
                        } else {
                            fail++;
                            if(fail >= 10) {
                                state = STATE_GET_DATA_FAIL;
                            }
                            tick = 300;
                        }
                        break;

                    // The record gets its id from materiaIds[materailIndex], so replies must come
                    // in request order. Progress grows once pAdd * 79 reaches stockMaterialTotal:
                    // with 200 ids every third record adds 237 / 200 = 1, and with 10 ids each
                    // record adds 7.
                    case ProtocolUtil.EVENT_GETMATERIAL_ACK: // material
                        if (result == 0) {
                            Material material = (Material) args[0];
                            material.id = materiaIds[materailIndex];
                            Log.i(TAG, "Material id:" + material.id + ", name:" + material.name);
                            pAdd++;
                            if(pAdd * 79 >= stockMaterialTotal) {
                                loadPercent += (pAdd * 79 / stockMaterialTotal);
                                pAdd = 0;
                            }

                            if( loadPercent > 100 )
                                loadPercent = 100;

                            // With all 4096 slots used, the record is dropped, but the cursor
                            // still advances below.
                            if (materialCnt < 4096) {
                                int i;
                                {
                                    // update an existing entry with the same id
                                    for (i = 0; i < materialCnt; i++) {
                                        if (materials[i].flag == 0) continue;
                                        if (materials[i].stockId != stockIndex) continue;
                                        // An update replaces only the fields listed here and keeps
                                        // desc, state, timeout, attr, power and the rssi history;
                                        // refresh relies on this to reload without losing tag
                                        // data.
                                        if (materials[i].id == material.id) {
                                            materials[i].name = material.name;
                                            materials[i].count = material.count;
                                            materials[i].rfId = material.rfId;
                                            materials[i].countMax = material.countMax;
                                            materials[i].countMin = material.countMin;
                                            materials[i].spec = material.spec;
                                            materials[i].code = material.code;
                                            materials[i].unit = material.unit;
                                            materials[i].descLen = material.descLen;
                                            materials[i].custom3 = material.custom3;
                                            materials[i].custom1 = material.custom1;
                                            materials[i].custom0 = material.custom0;
                                            materials[i].custom4 = material.custom4;
                                            materials[i].custom2 = material.custom2;
                                            // The mask is rebuilt from scratch: bit j is set for
                                            // each used category j that lists this id, so an id in
                                            // categories 0 and 3 gives 1 | 8 = 9. Each place that
                                            // lists the id gets its description flag from descLen.
                                            materials[i].categoryMask = 0;
                                            for (int j = 0; j < CATEGROY_MAX; j++) {
                                                if (categories[stockIndex][j].flag != 0) {
                                                    for (int k = 0; k < categories[stockIndex][j].materialCount; k++) {
                                                        if (categories[stockIndex][j].materialId[k] == material.id) {
                                                            materials[i].categoryMask |= (1 << j);
                                                            if (materials[i].descLen == 0) {
                                                                categories[stockIndex][j].materialMarkFlag[k] = 1;
                                                            } else {
                                                                categories[stockIndex][j].materialMarkFlag[k] = 0;
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            break;
                                        }
                                    }

                                    Log.i(TAG, "i =" + i + ", mCnt:" + materialCnt);
                                    // No existing entry matched, so the received object itself is
                                    // stored in the next slot, marked in use, tied to the current
                                    // stock and absent.
                                    if (i == materialCnt) {
                                        materials[materialCnt] = material;
                                        materials[materialCnt].flag = 1;
                                        materials[materialCnt].stockId = stockIndex;
                                        materials[materialCnt].state = 0;
                                        materials[materialCnt].categoryMask = 0;

                                        // Each place that lists the id is marked done when the
                                        // material has no description.
                                        for (int j = 0; j < CATEGROY_MAX; j++) {
                                            if (categories[stockIndex][j].flag != 0) {
                                                for (int k = 0; k < categories[stockIndex][j].materialCount; k++) {
                                                    if (categories[stockIndex][j].materialId[k] == material.id) {
                                                        materials[materialCnt].categoryMask |= (1 << j);
                                                        if (materials[materialCnt].descLen == 0) {
                                                            categories[stockIndex][j].materialMarkFlag[k] = 1;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        Log.i(TAG, "materialCnt++");
                                        materialCnt++;
                                    }
                                }
                            }

                            Log.i(TAG, "get material ok,  materialCnt :" + materialCnt);
                            // After the last id, moves to the description step with progress 100;
                            // tick 1 runs it on the next loop.
                            materailIndex++;
                            if(materailIndex >= materialIdCnt) {
                                materailIndex = 0;
                                categoryIndex = 0;
                                loadPercent = 99 + 1;
                                state = STATE_GET_MATERAIL_MARK;
                            }

                            tick = 1;
                            fail = 0;
                        } else {
                            fail++;
                            if(fail >= 10) {
                                state = STATE_GET_DATA_FAIL;
                            }
                            tick = 300;
                        }
                        break;

                    // Names are stored only when exactly five arrive, but progress still goes from
                    // 10 to 11 and loading moves on regardless.
                    case ProtocolUtil.EVENT_GETMATERIAL_CUSTOM_ACK: // material custom field names
                        if (result == 0) {
                            if(cnt == CUSTOM_MAX) {
                                for(int i = 0; i < CUSTOM_MAX; i++) {
                                    customs[i] = args[i].toString();
                                    Log.i(TAG, "==Material Custom " + i + ":" + customs[i]);
                                }
                            }

                            loadPercent += 1;

                            state = STATE_GET_CATEGORY_MATERIAL;
                            tick = 1;
                            fail = 0;
                        } else {
                            fail++;
                            if(fail >= 10) {
                                state = STATE_GET_DATA_FAIL;
                            }
                            tick = 300;
                        }
                        break;

                    // Stores the description for the id at the current cursors into the matching
                    // entry, setting its flag only when an entry matches. The cursors then
                    // advance, and after the last id of the last category loading is complete,
                    // with a 300-loop delay.
                    case ProtocolUtil.EVENT_GETMATERIAL_MARK_ACK: // material mark
                        if (result == 0) {
                            for(int i = 0; i < materialCnt; i++) {
                                if(materials[i].flag == 1 && materials[i].stockId == stockIndex
                                        && materials[i].id == categories[stockIndex][categoryIndex].materialId[materailIndex]) {
                                    categories[stockIndex][categoryIndex].materialMarkFlag[materailIndex] = 1;
                                    materials[i].desc = args[0].toString();
                                    break;
                                }
                            }

                            materailIndex++;
                            if(materailIndex >= categories[stockIndex][categoryIndex].materialCount) {
                                materailIndex = 0;
                                categoryIndex++;
                                if(categoryIndex >= CATEGROY_MAX) {
                                    categoryIndex = 0;
                                    state = STATE_GET_MATERIL_OK;
                                    tick = 300;// delay 3 second
                                }
                            }

                            // A parked tick is woken, and so is the 600 countdown set when the
                            // request went out, so the next description request follows at once;
                            // the 300 set after the last id is kept.
                            if(tick == 0 || state == STATE_GET_MATERAIL_MARK)
                                tick = 1;
                            fail = 0;
                        } else {
                            fail++;
                            if(fail >= 10) {
                                state = STATE_GET_DATA_FAIL;
                            }
                            tick = 100;
                        }
                        break;

                    // args holds cnt RfLable objects. For each in-use material whose rfId equals a
                    // cardId, the material is marked present and timeout is reset, attr is copied,
                    // and power and keyPress come from the extension byte or attr. The reading
                    // joins a three-value window and the distance is recomputed, all under the
                    // lock shared with the expiry pass.
                    case ProtocolUtil.EVENT_LABLE_NOTIFY: // received tags
                        rcvTimeout = 0;
                        if(args != null) {
                            if (args.length == 0)
                                break;
                            synchronized (materials) {
                                for (int i = 0; i < cnt; i++) {
                                    for (int j = 0; j < materialCnt; j++) {
                                        if (materials[j].flag != 0) {
                                            if (materials[j].rfId == ((RfLable) args[i]).cardId) {
                                                materials[j].timeout = 0;
                                                materials[j].attr = ((RfLable) args[i]).attr;//标签属性->欠压
                                                materials[j].state = 1;
                                                if(((RfLable) args[i]).extLen > 0) {
                                                    // Power is the high nibble of extData[0] times 10 as
                                                    // a percentage, and bit 0 gives keyPress; for
                                                    // example 0x75 gives "70%" with keyPress true.
                                                    materials[j].power = ((((RfLable) args[i]).extData[0] & 0x00ff) >> 4 & 0x00ff) * 10+"%";
                                                    if(( ((RfLable) args[i]).extData[0] & 0x01) == 1) {
                                                        materials[j].keyPress = true;
                                                    } else {
                                                        materials[j].keyPress = false;
                                                    }
                                                } else {
                                                    materials[j].keyPress = false;
                                                    // Without extension data, bit 0 of attr picks
                                                    // between two fixed status strings, the first when
                                                    // the bit is clear.
                                                    if((materials[j].attr & 0x01) == 0) {
                                                        materials[j].power = "正常";
                                                    } else {
                                                        materials[j].power = "欠压";
                                                    }
                                                }
                                                // The first three readings are appended; after that
                                                // the oldest is shifted out, so [-40,-45,-50]
                                                // followed by -38 becomes [-45,-50,-38].
                                                if (materials[j].rssCnt < 3) {
                                                    materials[j].rssi[materials[j].rssCnt] = ((RfLable) args[i]).rssi;
                                                    materials[j].rssCnt++;
                                                } else {
                                                    for (int n = 0; n < 2; n++) {
                                                        materials[j].rssi[n] = materials[j].rssi[n + 1];
                                                    }
                                                    materials[j].rssi[2] = ((RfLable) args[i]).rssi;
                                                    materials[j].rssCnt = 3;
                                                }
                                                calMaterialDistance(materials[j]);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        });
    }
}
