/*
 * Manages the game's single socket connection to its server. Queued hosts are tried in order. Each
 * outgoing command gets a rolling serial digit and a NUL terminator. Incoming UTF-8 bytes are
 * reassembled into newline-separated commands, and each command goes either to a built-in handler
 * (pong, reconnect key, connect info, multiple login) or to native code on the GL thread. A daemon
 * thread runs the socket selector, and socket callbacks are posted to one HandlerThread so they
 * are handled one at a time in arrival order. Timers drive keep-alive pings, a per-host connect
 * watchdog and a reconnect deadline. After a drop, the client can reconnect to the last server
 * with a stored key and sequence, and a nested helper stores reconnect failures and reports
 * outcomes to a remote log endpoint.
 */
package com.zentefen.texas.Communication;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.zentefen.ToolBox.GameRandom;
import com.zentefen.ToolBox.GameSocket;
import com.zentefen.ToolBox.GameSocketDelegate;
import com.zentefen.texas.Data.ProfileData;
import com.zentefen.texas.GameInstance;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import naga.NIOSocket;

import org.cocos2dx.lib.Cocos2dxRenderer;
import org.json.JSONArray;
import org.json.JSONException;

///////////////////////////////////
//                               //
// networkWorker                 //
//                               //
///////////////////////////////////

public class DataProcess implements Runnable, GameSocketDelegate {
    //GameStatus
    public static final int GameStatusNeedLogin = 0;
    /**
     * Only GameStatusNeedLogin makes setGameStatus do work (a disconnect); this value and
     * GameStatusPlay are just stored.
     */
    public static final int GameStatusFirstConnect = 1;
    public static final int GameStatusPlay = 2;

    //ConnectionParameter
    public static class ConnectionParam {
        /**
         * Host and port that initConnection hands to GameSocket.connect when this entry reaches
         * the front of the queue.
         */
        public String host;
        public int port;

        public ConnectionParam(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    private static final String TAG = "DataProcess";
    /**
     * Keep-alive period in seconds; scheduleKeepAlive multiplies it by 1000, so the first ping
     * goes out 10000 ms after scheduling and then every 10000 ms.
     */
    private final int ALIVE_TIMER = 10;
    /**
     * Received commands longer than this many characters are not echoed to the log or to the
     * error-log notification, but they are still parsed and dispatched.
     */
    private final int MAX_LOG_PRINT_LENGTH = 200000;

    /**
     * Cap on reconnectCount. The count resets on !RCOK, on a fresh non-reconnect connection, and
     * when notifyDisconnect finds no attempt could start.
     */
    private static final int MAX_RECONNECT_RETRY = 5;
    /**
     * Static switch set through errorLogEnable_; when true, every send, every receive and every
     * socket break also posts a NotifyLoginErrorLog notification.
     */
    private static boolean mEnableErrorLog = false;

    private Timer keepAliveTimer;
    /**
     * Watchdog armed by initConnection for each host. Unless connectionOpened or connectionBroken
     * cancels it within 5 seconds, it disconnects the socket so the attempt ends.
     */
    private Timer connectTimeoutTimer = null;

    /**
     * True when the current drop was asked for through disconnect(). It stops connectionBroken
     * from trying further queued hosts and suppresses the "disconnect" result. The connect paths
     * set it back to false.
     */
    public boolean isDisconnectByLogout;
    /**
     * Set only once the server accepts the session (connect_info without an update demand, or
     * !RCOK), not when the TCP socket opens; cleared on every break.
     */
    private boolean isOnline;
    private boolean isSocketOpened;
    /**
     * Single-digit prefix of each outgoing command, cycling 0 through 9.
     */
    private int socketSendSerial;

    private int gameStatus;
    /**
     * Decoded text after the last newline; holds a partial command from one packet until the rest
     * arrives.
     */
    private StringBuilder receivedData;
    /**
     * 256 KiB staging area for raw bytes. packetReceived appends each packet here, decodes what it
     * can, and moves any leftover bytes back to the front.
     */
    private ByteBuffer receivedBuffer;
    /**
     * Malformed or unmappable bytes are dropped instead of throwing, so decode only fails for
     * other coding errors.
     */
    private CharsetDecoder utf8Decoder;

    /**
     * Hosts still to try, consumed from the front by initConnection. connectionSuccessful empties
     * it so that a later break does not fall back to the other hosts.
     */
    Vector<ConnectionParam> connectionParamArray;

    //GameSocket connection
    private GameSocket gameSocket;
    private Thread socketThread;
    /**
     * Handler on the socket HandlerThread; every GameSocketDelegate callback body runs here, in
     * posting order.
     */
    private Handler mSocketHandler;

    /**
     * Set by startReconnect. It makes connectionOpened send !RCi with the stored key instead of
     * the fresh handshake, and makes notifyDisconnect retry. It is cleared once a socket opens or
     * the reconnect deadline fires.
     */
    private boolean needReconnect;
    /**
     * Address of the last opened socket, captured in connectionOpened and reused by
     * startReconnect; it stays empty, with port -1, until the first connection opens.
     */
    private String socketServerIP;
    private int socketServerPort;
    private int reconnectCount;
    /**
     * Deadline for one reconnect attempt; cancelled by !RCOK, replaced by the next attempt, or
     * fired to give up.
     */
    private Timer reconnectTimer;

    /**
     * Armed on a fresh connection so that only the first lobby19connected afterwards sends !EXTRA
     * and connect_info.
     */
    private boolean needSendConnectInfo;

    private ReconnectAction reconnectAction = new ReconnectAction();

    /**
     * Builds the queues and the decoder, then starts both worker threads, so the instance is live
     * as soon as it is constructed. gameSocket is created before socketThread starts because run()
     * uses it at once.
     */
    public DataProcess() {
        isDisconnectByLogout = false;
        isOnline = false;
        isSocketOpened = false;
        socketSendSerial = 0;

        gameStatus = GameStatusNeedLogin;
        receivedData = new StringBuilder();
        // The staging buffer matches the 262144 passed to GameSocket; a packet larger than the
        // space left here makes put throw BufferOverflowException in packetReceived.
        receivedBuffer = ByteBuffer.wrap(new byte[262144]);
        utf8Decoder = Charset.forName("UTF-8").newDecoder()
                .onMalformedInput(CodingErrorAction.IGNORE)
                .onUnmappableCharacter(CodingErrorAction.IGNORE);
        connectionParamArray = new Vector<ConnectionParam>();

        //GameSocket connection
        gameSocket = new GameSocket(this, 262144);
        socketThread = new Thread(this, "SocketThread");
        // Daemon, so the endless selector loop does not keep the process alive on its own.
        socketThread.setDaemon(true);
        socketThread.start();

        HandlerThread socketHandlerThread = new HandlerThread("SocketHandlerThread");
        socketHandlerThread.start();
        // A Handler on this looper runs posted tasks one after another on the single
        // SocketHandlerThread.
        mSocketHandler = new Handler(socketHandlerThread.getLooper());

        needReconnect = false;
        socketServerIP = "";
        socketServerPort = -1;
        reconnectCount = 0;

        needSendConnectInfo = false;
    }

    private static void Log(int type, String text) {
    }

    //Collect functions
    public static void disconnect_() {
        GameInstance.getSharedInstance().getGetHost().cancelURLConnect();
        GameInstance.getSharedInstance().getDataProcess().disconnect();
    }

    public static void disconnectWithReconnect_() {
        GameInstance.getSharedInstance().getDataProcess().disconnectWithReconnect();
    }

    public static void errorLogEnable_(int isEnable) {
        // Any positive value enables error logging; zero or a negative value disables it.
        mEnableErrorLog = isEnable > 0;
    }

    public static void setGameStatus_(int status) {
        GameInstance.getSharedInstance().getDataProcess().setGameStatus(status);
    }

    public static void sendString_(String cmdString) {
        GameInstance.getSharedInstance().getDataProcess().socketSendString(cmdString);
    }

    /**
     * Unlike sendString_, also passes the command to logSendSocketString on the GL thread. The
     * socket write happens on the caller's thread, so that log call may run after the bytes are
     * already queued.
     */
    public static void sendString(final String cmdString) {
        GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                logSendSocketString(cmdString);
            }
        });
        GameInstance.getSharedInstance().getDataProcess().socketSendString(cmdString);
    }

    /**
     * Runs a string through the socket parser with fromSocket false, so an unhandled key reaches
     * receiveSocketString on the caller's thread instead of being posted to the GL thread.
     */
    public static void sendCustomStringToSelf(String customString) {
        GameInstance.getSharedInstance().getDataProcess().processReceivedString(customString, false);
    }

    /**
     * Returns true only if a reconnect attempt was actually started.
     */
    public static boolean startReconnect_(){
        return GameInstance.getSharedInstance().getDataProcess().startReconnect();
    }

    //Interface
    public Handler getSocketHandler() {
        return mSocketHandler;
    }

    /**
     * Stores the status. For GameStatusNeedLogin it also calls disconnect(), which sets
     * isDisconnectByLogout as a side effect.
     */
    public void setGameStatus(int status) {
        gameStatus = status;
        switch (gameStatus) {
            case GameStatusNeedLogin:
                disconnect();
                break;
            case GameStatusFirstConnect:
                break;
        }
    }

    //Socket Interface
    public void scheduleKeepAlive() {
        // Cancels any running timer first, so repeated calls never leave two ping loops running.
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
            keepAliveTimer = null;
        }
        keepAliveTimer = new Timer("AliveThread", true);
        // The daemon timer thread calls sendString itself, so pings take the synchronized
        // socketSendString path from that thread.
        keepAliveTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                sendString("!ping");
            }
        }, 1000 * ALIVE_TIMER, 1000 * ALIVE_TIMER);
    }

    public void unScheduleKeepAlive() {
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
            keepAliveTimer = null;
        }

        // Stopping pings also ends the ping measurement, so it does not keep running for a
        // connection that sends no pings.
        GameInstance.getSharedInstance().getPingData().end();
    }

    /**
     * Replaces the host queue with a copy of the given entries; the caller's Vector is not kept.
     */
    public void setConnectionParamArray(Vector<ConnectionParam> connectionParamArray) {
        this.connectionParamArray.clear();
        this.connectionParamArray.addAll(connectionParamArray);

        // A live socket is dropped. When connectionBroken later reports that socket and
        // isDisconnectByLogout is false, it starts on the new queue.
        if (gameSocket.isConnected()) {
            gameSocket.disconnect();
        }
    }

    /**
     * Connects to the first queued host and removes it. connectionBroken calls this again while
     * hosts remain, so hosts are tried one at a time, in order, until one opens or the queue is
     * empty.
     */
    public void initConnection() {
        Log(Log.DEBUG, String.format("initConnect count = %d", connectionParamArray.size()));

        if (connectionParamArray.size() > 0) {
            if (connectTimeoutTimer != null) {
                connectTimeoutTimer.cancel();
                connectTimeoutTimer = null;
            }
            connectTimeoutTimer = new Timer("ConnectTimeoutTimer");
            connectTimeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    gameSocket.disconnect();
                }
            }, 5000);

            ConnectionParam param = connectionParamArray.elementAt(0);

            // Any previous socket is closed first so that only one attempt is live. The 5000 and
            // 10000 arguments are passed straight to GameSocket.connect.
            gameSocket.disconnect();
            gameSocket.connect(param.host, param.port, 5000, 10000);
            isDisconnectByLogout = false;
            // The entry is removed only after connect is called, so an empty queue at break time
            // means the last host has already been tried.
            connectionParamArray.remove(0);

            final String logString = String.format("準備連IP=%s Port=%d", param.host, param.port);

            GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    receiveCustomLog(logString);
                    ProfileData.postNotificationMessageWithValue("NotifyLoginErrorLog", logString);
                }
            });
        } else {
            Log(Log.DEBUG, "No hosts");
        }
    }

    public void disconnect() {
        Log(Log.DEBUG, "自己主動disconnect");
        isDisconnectByLogout = true;
        gameSocket.disconnect();
    }

    /**
     * Unlike disconnect(), leaves isDisconnectByLogout untouched, so connectionBroken may still
     * move to a queued host or to notifyDisconnect's reconnect path.
     */
    public void disconnectWithReconnect() {
        Log(Log.DEBUG, "自己主動disconnectWithReconnect");
        gameSocket.disconnect();
    }

    /**
     * Synchronized so that the serial prefix and the write order match across the keep-alive
     * timer, the handler thread and callers. Example: serial 9 and "!ping" give the bytes of
     * "9!ping" plus a NUL, and the serial wraps to 0.
     */
    public synchronized void socketSendString(String str) {
        try {
            String sendString = String.format("%d%s\0", socketSendSerial++, str);
            // Increment then modulo 10 keeps the prefix one digit: 0 through 9, then back to 0.
            socketSendSerial %= 10;

            gameSocket.writeData(sendString.getBytes("UTF-8"));

            Log(Log.DEBUG, String.format("送出 %s", sendString));

            if (mEnableErrorLog) {
                final String logString = String.format("Socket=%s", sendString);
                GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ProfileData.postNotificationMessageWithValue("NotifyLoginErrorLog", logString);
                    }
                });
            }
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * Writes the bytes as given, with no serial prefix and no NUL terminator.
     */
    public void socketSendData(byte[] data) {
        gameSocket.writeData(data);
    }

    protected void connectionSuccessful() {
        // The queue is emptied once the server accepts the session, so a later break goes to
        // notifyDisconnect instead of other hosts.
        connectionParamArray.clear();
        isOnline = true;
    }

    public boolean getIsOnline() {
        return isOnline;
    }

    private void processReceivedString(String receivedString) {
        processReceivedString(receivedString, true);
    }

    /**
     * Splits at the first space into key and value. Example: "!setRC abc 12" gives key "!setRC"
     * and value "abc 12", while "_pong" gives key "_pong" and value "". A string starting with a
     * space keeps the whole string as the key.
     */
    private void processReceivedString(final String receivedString, boolean fromSocket) {
        // Empty commands, such as those between two consecutive newlines, are dropped here.
        if (receivedString.length() == 0) return;

        if (receivedString.length() > MAX_LOG_PRINT_LENGTH) {
            Log(Log.DEBUG, String.format("接收到 Log長度超過%d不印 SocketLength=%d", MAX_LOG_PRINT_LENGTH, receivedString.length()));
        } else {
            Log(Log.DEBUG, "接收到 " + receivedString);
            if (mEnableErrorLog) {
                final String logString = String.format("接收=%s", receivedString);
                GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ProfileData.postNotificationMessageWithValue("NotifyLoginErrorLog", logString);
                    }
                });
            }
        }

        String tmpkey, v;
        int splitIndex = receivedString.indexOf(' ');
        tmpkey = receivedString;
        v = "";

        if (splitIndex > 0) {
            try {
                tmpkey = receivedString.substring(0, splitIndex);
                v = receivedString.substring(splitIndex + 1);
            } catch (IndexOutOfBoundsException e) {
            }
        }
        final String key = tmpkey, value = v;

        try {
            // Keys starting with neither '!' nor '_' count as game traffic and advance the
            // reconnect sequence, which connectionOpened later sends in !RCi.
            if (key.charAt(0) != '!' && key.charAt(0) != '_') {
                GameInstance.getSharedInstance().getReconnector().advanceReconnectSequence();
            }
        } catch (IndexOutOfBoundsException e) {
        }

        if (key.compareTo("_pong") == 0) {
            GameInstance.getSharedInstance().getPingData().processKeyValue(0, value);
        } else if (key.compareTo("!setRC") == 0 || key.compareTo("!setSEQ") == 0) {
            GameInstance.getSharedInstance().getReconnector().processKeyValue(key, value);
        } else if (key.compareTo("!RCOK") == 0) {
            connectionSuccessful();
            try {
                if(reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer = null;
                }
            } catch(NullPointerException e){
            }
            reconnectCount = 0;
            reconnectAction.setReconnectSuccess();
            GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    notifyTargetSocketResult("reconnect");
                }
            });
        } else if (key.compareTo("mutexFail") == 0 ||
                (key.compareTo("LgetURL") == 0 && value.indexOf("多重登入") >= 0)) {
            // The flag is set before disconnecting, so notifyDisconnect sees it and skips the
            // generic "disconnect" result in favour of disconnectByOtherLogin.
            GameInstance.getSharedInstance().getGetHost().setIsMultipleLogin(true);
            setGameStatus(GameStatusNeedLogin);
            unScheduleKeepAlive();
            disconnect();
            GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    notifyTargetSocketResult("disconnectByOtherLogin");
                }
            });
        } else if (key.compareTo("lobby19connected") == 0) {
            if (needSendConnectInfo) {
                needSendConnectInfo = false;
                GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ProfileData.postNotificationMessageWithValue("GSLoadingNotifyLobby19Done", null);
                    }
                });

                // The system locale string is kept only if it contains "de" or "fr"; any other
                // locale is sent as en_US.
                String lang = Resources.getSystem().getConfiguration().locale.toString();
                if (lang.contains("de") || lang.contains("fr"))
                {
                }
                else
                {
                    lang = "en_US";
                }

                // !EXTRA is sent before the connect_info line, through sendString, so both get
                // serial prefixes in this order.
                sendString("!EXTRA");

                // Eleven values in fixed positions; the sixth is an empty string.
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(GameInstance.getSharedInstance().getDeviceUUID());
                jsonArray.put(GameInstance.getSharedInstance().getVersionName());
                jsonArray.put(GameInstance.getSharedInstance().getPackageName());
                jsonArray.put(GameInstance.DEVICE_STRING);
                jsonArray.put(GameInstance.getSharedInstance().getGCMRegistrationId());
                jsonArray.put("");
                jsonArray.put(GameInstance.getSharedInstance().getInstallReferrerEnc());
                jsonArray.put(lang);
                jsonArray.put(GameInstance.DeviceInfo);
                jsonArray.put(GameInstance.NOTIFY_ID_STRING);
                jsonArray.put(Cocos2dxRenderer.glRenderString);

                String connect_info = String.format("connect_info %s", jsonArray.toString());

                sendString(connect_info);

                // With the handshake sent, any reconnect failures stored in preferences are
                // uploaded.
                reconnectAction.sendFailMessage();
            }
        } else if (key.compareTo("connect_info") == 0) {
            // Example replies: [2,"text"] gives needFlag 2, so the client stops, shows the update
            // dialog with "text", and returns without going online. A one-element array, or a
            // first value of 1 or below, goes on to connectionSuccessful.
            if (value != null) {
                Log(Log.DEBUG, value);
            }
            // Cleared for every reply, before the JSON is parsed.
            GameInstance.NOTIFY_ID_STRING = "";
            try {
                JSONArray jsonArray = new JSONArray(value);
                if (jsonArray.length() > 1) {
                    int needFlag = jsonArray.optInt(0);
                    if (needFlag > 1) {
                        String serverString = jsonArray.optString(1);
                        if (needFlag > 1) {
                            setGameStatus(GameStatusNeedLogin);
                            unScheduleKeepAlive();
                            disconnect();

                            GameInstance.postMessage(GameInstance.ZenteFenMessages.GAME_SHOW_UPDATE_DIALOG.ordinal(), needFlag, 0, serverString);
                            GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyTargetSocketResult("NeedUpdate");
                                }
                            });
                        }
                        connectionParamArray.clear();
                        isOnline = false;

                        return;
                    }
                }

                connectionSuccessful();
                GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ProfileData.postNotificationMessageWithValue("GSLoadingNotifyConnectInfoDone", null);
                    }
                });

                // After the session is accepted, the value is handed to the host component and
                // ping measurement starts.
                GameInstance.getSharedInstance().getGetHost().processKeyValue(key, value);
                GameInstance.getSharedInstance().getPingData().start();
            } catch (JSONException e) {
            }
        } else {
            // Keys without a built-in handler go to native code: directly for self-injected
            // strings, on the GL thread for socket input.
            if(!fromSocket) {
                receiveSocketString(key, value);
            } else {
                GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        receiveSocketString(key, value);
                    }
                });
            }
        }
    }

    //Implement Runnable
    @Override
    public void run() {
        while (true) {
            try {
                gameSocket.selectBlocking();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Called when a break leaves no queued host. It either tries a reconnect or reports the right
     * result to native code.
     */
    private void notifyDisconnect() {
        unScheduleKeepAlive();

        // needReconnect is true here only when the broken socket came from a reconnect attempt
        // that had not opened yet.
        if (needReconnect) {
            if (!startReconnect()) {
                Log(Log.DEBUG, "斷線重連也連不上 真的斷線了");
                reconnectCount = 0;
                GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyTargetSocketResult("reconnect_disconnect");
                    }
                });
            }
        } else {
            // After a multiple-login drop nothing is reported here, because the mutexFail handler
            // already sent disconnectByOtherLogin.
            if (!GameInstance.getSharedInstance().getGetHost().getIsMultipleLogin()) {
                GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // Read on the GL thread when the task runs, not when it is posted. The
                        // flag is then reset so the next unexpected drop is reported.
                        if (!isDisconnectByLogout) {
                            try {
                                if (reconnectTimer != null) {
                                    reconnectTimer.cancel();
                                    reconnectTimer = null;
                                }
                            } catch (NullPointerException e) {
                            }
                            notifyTargetSocketResult("disconnect");
                        }
                        isDisconnectByLogout = false;
                    }
                });
            }
        }
    }

    /**
     * Requires a non-empty reconnect key and fewer than MAX_RECONNECT_RETRY attempts. Example: at
     * count 4 the fifth attempt starts and the count becomes 5, so the next call returns false.
     */
    private boolean startReconnect() {
        Log(Log.DEBUG, String.format("startReconnect : count = %d", reconnectCount));
        int timeoutSeconds = 5;

        if (GameInstance.getSharedInstance().getReconnector().getRCKey().length() > 0 && reconnectCount < MAX_RECONNECT_RETRY) {
            ++reconnectCount;
            needReconnect = true;
            Log(Log.DEBUG, String.format("開始斷線重連: %s:%d", socketServerIP, socketServerPort));
            // NeedLogin runs disconnect(), which sets isDisconnectByLogout; it is set back to
            // false after connect below.
            setGameStatus(DataProcess.GameStatusNeedLogin);
            gameSocket.disconnect();
            try {
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer = null;
                }
            } catch(NullPointerException e){
            }

            // Defaults to 5 seconds; only a positive timeout from the reconnector replaces it.
            if(GameInstance.getSharedInstance().getReconnector().getReconnectTimeout() > 0) {
                timeoutSeconds = GameInstance.getSharedInstance().getReconnector().getReconnectTimeout();
            }

            // If !RCOK has not cancelled this by the deadline, the attempt is abandoned:
            // reconnecting stops, keep-alive stops, native code gets reconnect_disconnect, and a
            // failure entry is stored.
            reconnectTimer = new Timer("ReconnectTimer", true);
            reconnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log(Log.DEBUG, "reconnectTimer 時間到了但連不上server");
                    if(gameSocket == null) {
                        return;
                    }
                    try {
                        if (reconnectTimer != null) {
                            reconnectTimer.cancel();
                            reconnectTimer = null;
                        }
                    } catch(NullPointerException e) {
                    }

                    needReconnect = false;
                    setGameStatus(GameStatusNeedLogin);
                    unScheduleKeepAlive();
                    GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyTargetSocketResult("reconnect_disconnect");
                        }
                    });
                    reconnectAction.setReconnectFail();
                }
            }, 1000 * timeoutSeconds);
            // The timer is scheduled before connecting, so a quick !RCOK cancels it rather than
            // racing its creation.
            gameSocket.connect(socketServerIP, socketServerPort, 10 * 1000, 10 * 1000);
            isDisconnectByLogout = false;
            return true;
        } else {
            return false;
        }
    }

    //Implement GameSocketDelegate
    @Override
    public void connectionOpened(final NIOSocket nioSocket) {
        // The work is posted to the socket handler so that it is ordered with the break and packet
        // callbacks.
        mSocketHandler.post(new Runnable() {
            @Override
            public void run() {
                // The connection opened, so the per-host watchdog must not close it.
                if (connectTimeoutTimer != null) {
                    connectTimeoutTimer.cancel();
                    connectTimeoutTimer = null;
                }

                // This address is stored for startReconnect to reuse after a later drop.
                socketServerIP = nioSocket.getIp();
                socketServerPort = nioSocket.getPort();

                Log(Log.DEBUG, String.format("Connected to %s:%d", socketServerIP, socketServerPort));

                isSocketOpened = true;
                setGameStatus(DataProcess.GameStatusPlay);
                scheduleKeepAlive();
                final String logString = String.format("連上IP=%s Port=%d", socketServerIP, socketServerPort);
                GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        receiveCustomLog(logString);
                        ProfileData.postNotificationMessageWithValue("NotifyLoginErrorLog", logString);
                    }
                });
                // A reconnect resumes the old session with !RCi, key and sequence. Otherwise the
                // fresh handshake starts with !i-delimiter, the proxy key and optionally
                // !enableRC, and connect_info is armed.
                if (needReconnect && GameInstance.getSharedInstance().getReconnector().getRCKey().length() > 0) {
                    Log(Log.DEBUG, "斷線重連後 連上socket server");
                    String rciCMD = String.format("!RCi %s %d", GameInstance.getSharedInstance().getReconnector().getRCKey(), GameInstance.getSharedInstance().getReconnector().getReconnectSequence());
                    sendString(rciCMD);
                } else {
                    needSendConnectInfo = true;
                    Log(Log.DEBUG, "沒斷線重連了 從!i-delimiter開始");
                    reconnectCount = 0;
                    sendString("!i-delimiter");

                    String proxyKey = String.format("!proxy %s", GameInstance.getSharedInstance().getGetHost().getPKey());

                    sendString(proxyKey);

                    if (GameInstance.getSharedInstance().getGetHost().getIsProxyReconnectEnabled()) {
                        sendString("!enableRC");
                    }
                }
                // Cleared after either branch, so a later break on this socket is treated as a new
                // drop.
                needReconnect = false;
            }
        });
    }

    @Override
    public void connectionBroken(final NIOSocket nioSocket, Exception exception) {
        // Posted to the socket handler like the other callbacks, so break handling never runs at
        // the same time as open or receive handling.
        mSocketHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connectTimeoutTimer != null) {
                    connectTimeoutTimer.cancel();
                    connectTimeoutTimer = null;
                }

                // Every break ends ping measurement and marks the client offline, whether or not
                // the socket turns out to be stale.
                GameInstance.getSharedInstance().getPingData().end();

                isOnline = false;
                isSocketOpened = false;

                if (mEnableErrorLog) {
                    GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            ProfileData.postNotificationMessageWithValue("NotifyLoginErrorLog", "Socket斷線");
                        }
                    });
                }

                boolean needInit = false;
                NIOSocket oldSocket = gameSocket.getSocket();

                // A break is acted on only if it is for the current socket or, when there is none,
                // for the one GameSocket last disconnected. Reports for older sockets are only
                // logged, so an abandoned attempt does not restart the host chain.
                if (oldSocket == null) {
                    if (nioSocket != gameSocket.getDisconnectSocket()) {
                        needInit = true;
                    }
                } else {
                    if (nioSocket != oldSocket) {
                        needInit = true;
                    }
                }

                if (gameSocket != null && needInit) {
                    Log(Log.DEBUG, "Old socket != New Socket");
                } else {
                    Log(Log.DEBUG, String.format("socketConnectionBroken, count = %d", connectionParamArray.size()));

                    // Remaining hosts are tried only if the drop was not a local disconnect;
                    // otherwise notifyDisconnect decides between reconnecting and reporting.
                    if (connectionParamArray.size() > 0 && !isDisconnectByLogout) {
                        DataProcess.this.initConnection();
                    } else {
                        DataProcess.this.notifyDisconnect();
                    }
                }
            }
        });
    }

    @Override
    public void packetReceived(final NIOSocket nioSocket, final byte[] bytes) {
        // Stages the bytes, decodes them, splits the text on newlines and keeps any trailing
        // partial line or bytes for the next packet.
        mSocketHandler.post(new Runnable() {
            @Override
            public void run() {
                Log(Log.INFO, String.format("Received %d bytes", bytes.length));
                // Any packet counts as proof the link is alive, even if it holds no complete
                // command.
                GameInstance.getSharedInstance().getPingData().forceNotifyNetworkAlive();
                try {
                    receivedBuffer.put(bytes, 0, bytes.length);
                    ((Buffer) receivedBuffer).flip();

                    // decode reads from position 0 to the limit. A multi-byte character cut off at
                    // the end is dropped by IGNORE instead of being decoded.
                    CharBuffer outputString = utf8Decoder.decode(receivedBuffer);
                    String tempDataString = outputString.toString();
                    // The decoded text is re-encoded to count the bytes it used. Example: "ab\n"
                    // plus 2 of a 3-byte character is 5 bytes; 3 decode, so position becomes 3 and
                    // 2 bytes are carried over.
                    int decodedLength = tempDataString.getBytes("UTF-8").length;

                    ((Buffer) receivedBuffer).position(decodedLength);

                    receivedData.append(tempDataString);

                    int lastIndex = 0;
                    while (true) {
                        // Each newline-terminated line is one command; the newline itself is not
                        // passed on.
                        int cmdEndIndex = receivedData.indexOf("\n", lastIndex);
                        if (cmdEndIndex < 0) {
                            break;
                        }
                        processReceivedString(receivedData.substring(lastIndex, cmdEndIndex));
                        lastIndex = cmdEndIndex + 1;
                    }

                    // Only fully consumed lines are removed, so an unterminated tail stays for the
                    // next packet.
                    receivedData.delete(0, lastIndex);

                    // Copies the bytes from position to limit, clears the buffer, and writes them
                    // back at the front, leaving the buffer ready for the next put.
                    ByteBuffer tmpBuffer = receivedBuffer.slice();
                    ((Buffer) receivedBuffer).clear();
                    receivedBuffer.put(tmpBuffer);
                } catch (BufferOverflowException e) {
                    Log(Log.ERROR, e.getLocalizedMessage());
                } catch (CharacterCodingException e) {
                } catch (UnsupportedEncodingException e) {
                }
            }
        });
    }

    @Override
    public void packetSent(NIOSocket nioSocket, Object o) {

    }

    //native functions
    public native static void logSendSocketString(String cmdString);

    public native static void receiveSocketString(String key, String value);

    public native static void receiveCustomLog(String customLog);

    public native static void receiveSocketDisconnect(String cocosMessage);

    /**
     * Instance native method; callers here post it to the GL thread.
     */
    public native void notifyTargetSocketResult(String result);

    /**
     * Stores and uploads reconnect outcomes. Failures stay in SharedPreferences under
     * ReconnectFail as a JSON string array until their upload gets an "ok" reply.
     */
    private static class ReconnectAction {
        /**
         * Read-modify-write of the stored array. It is synchronized with the remove method on the
         * same instance so that concurrent updates do not overwrite each other.
         */
        private synchronized void setFailStringToUserDefault(String msg) {
            SharedPreferences sp = GameInstance.getSharedInstance().getSharedPreferences();
            String logString = sp.getString("ReconnectFail", "[]");

            try {
                JSONArray jsonArray = new JSONArray(logString);

                jsonArray.put(msg);

                sp.edit().putString("ReconnectFail", jsonArray.toString()).commit();
            } catch (JSONException e) {
            }
        }

        /**
         * Rebuilds the stored array without the first entry equal to msg; null entries are
         * skipped, and a missing msg leaves the contents unchanged.
         */
        private synchronized void removeFailStringFromUserDefaults(String msg) {
            SharedPreferences sp = GameInstance.getSharedInstance().getSharedPreferences();
            String logString = sp.getString("ReconnectFail", "[]");
            String element;

            try {
                JSONArray jsonArray = new JSONArray(logString);
                ArrayList<String> logList = new ArrayList<String>();

                for (int i = 0; i < jsonArray.length(); ++i) {
                    logString = jsonArray.optString(i, null);
                    if (logString != null) {
                        logList.add(logString);
                    }
                }

                logList.remove(msg);

                JSONArray jsonArray2 = new JSONArray();
                Iterator<String> itr = logList.iterator();
                while (itr.hasNext()) {
                    element = itr.next();
                    jsonArray2.put(element);
                }

                sp.edit().putString("ReconnectFail", jsonArray2.toString()).commit();
            } catch (JSONException e) {
            }
        }

        public ReconnectAction() {
        }

        public void setReconnectSuccess() {
            sendSuccessURL();
        }

        /**
         * Stores a line of the form "(account) language date time" for later upload. Calendar
         * months start at 0, hence the +1.
         */
        public void setReconnectFail() {
            Calendar c = Calendar.getInstance();
            String dateString = String.format("%4d-%02d-%02d %02d:%02d:%02d",
                    c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH) + 1,
                    c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.HOUR_OF_DAY),
                    c.get(Calendar.MINUTE),
                    c.get(Calendar.SECOND));

            String logString = String.format("(%s) %s %s",
                    ProfileData.getAccount(),
                    Locale.getDefault().getLanguage(),
                    dateString);

            setFailStringToUserDefault(logString);
        }

        /**
         * Builds the same kind of account, language and time line, URL-encodes it with the session
         * key and a random number, and uploads it on a new thread.
         */
        private void sendSuccessURL() {
            Calendar c = Calendar.getInstance();
            String dateString = String.format("%4d-%02d-%02d %02d:%02d:%02d",
                    c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH) + 1,
                    c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.HOUR_OF_DAY),
                    c.get(Calendar.MINUTE),
                    c.get(Calendar.SECOND));

            String logString = String.format("(%s) %s %s",
                    ProfileData.getAccount(),
                    Locale.getDefault().getLanguage(),
                    dateString);

            String encLog = "";

            try {
                encLog = String.format("http://www.log-server.example/main/clientlog.php?t=31&PSKEY=%s&L=%s&rand=%d",
                        URLEncoder.encode(ProfileData.getSessionKey(), "UTF-8"),
                        URLEncoder.encode(logString, "UTF-8"),
                        GameRandom.getIntRandomZeroTo(1000));
            } catch (UnsupportedEncodingException e) {
            }

            final String connectString = encLog;
            Thread writeSuccessThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The request is repeated until the whole response body equals "ok"; any
                        // exception ends the thread with nothing retried later.
                        while (true) {
                            URL url = new URL(connectString);
                            URLConnection connection = url.openConnection();
                            connection.connect();

                            // The \A delimiter makes Scanner return the entire stream as one
                            // token.
                            String str = new Scanner(connection.getInputStream()).useDelimiter("\\A").next();
                            if (str.compareTo("ok") == 0) {
                                break;
                            }

                            Log(Log.DEBUG, "斷線重連 urlString = " + connectString);
                        }

                        Log(Log.DEBUG, "斷線寫入成功");
                    } catch (Exception e) {
                    }
                }
            });
            writeSuccessThread.start();
        }

        /**
         * Uploads one stored failure line. Null entries are ignored.
         */
        private void sendFailURL(String msg) {
            final String failMessage = msg;
            if (failMessage == null) {
                return;
            }

            String encLog = "";
            try {
                encLog = String.format("http://www.log-server.example/main/clientlog.php?t=32&PSKEY=%s&L=%s&rand=%d",
                        URLEncoder.encode(ProfileData.getSessionKey(), "UTF-8"),
                        URLEncoder.encode(failMessage, "UTF-8"),
                        GameRandom.getIntRandomZeroTo(1000));
            } catch (UnsupportedEncodingException e) {
            }

            final String connectString = encLog;
            Thread writeFailThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            URL url = new URL(connectString);
                            URLConnection connection = url.openConnection();
                            connection.connect();

                            String str = new Scanner(connection.getInputStream()).useDelimiter("\\A").next();
                            if (str.compareTo("ok") == 0) {
                                break;
                            }

                            Log(Log.DEBUG, "斷線失敗 寫入失敗 urlString = " + connectString);
                        }

                        Log(Log.DEBUG, "斷線失敗 寫入成功");

                        // The stored entry is removed only after an "ok" reply, so a failed upload
                        // leaves it for the next sendFailMessage.
                        GameInstance.getSharedInstance().getDataProcess().reconnectAction.removeFailStringFromUserDefaults(failMessage);
                    } catch (Exception e) {
                    }
                }
            });
            writeFailThread.start();
        }

        /**
         * Starts one upload thread per stored failure entry. Entries stay stored until their own
         * upload succeeds.
         */
        public void sendFailMessage() {
            SharedPreferences sp = GameInstance.getSharedInstance().getSharedPreferences();
            try {
                JSONArray jsonArray = new JSONArray(sp.getString("ReconnectFail", "[]"));
                for (int i = 0; i < jsonArray.length(); ++i) {
                    sendFailURL(jsonArray.optString(i, null));
                }
            } catch (JSONException e) {
            }
        }
    }
}
