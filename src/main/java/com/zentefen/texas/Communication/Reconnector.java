/*
 * Holds reconnect data that the server pushes as key/value messages. "!setRC" marks the connection
 * successful and sets the reconnect key and optional timeout; "!setSEQ" sets the sequence counter
 * and starts ping data. The sequence is an AtomicLong so reads and increments are atomic.
 */
package com.zentefen.texas.Communication;

import com.zentefen.texas.GameInstance;

import java.util.concurrent.atomic.AtomicLong;

public class Reconnector {
    private String RC_Key = "";
    private int reconnectTime = 0;
    private AtomicLong rcSequence = new AtomicLong();

    protected String getRCKey(){
        return RC_Key;
    }

    public long getReconnectSequence(){
        return rcSequence.get();
    }

    protected void advanceReconnectSequence(){
        rcSequence.incrementAndGet();
    }

    protected int getReconnectTimeout(){
        return reconnectTime;
    }

    public void processKeyValue(String key, String value) {
        if (key.compareTo("!setRC") == 0) {
            GameInstance.getSharedInstance().getDataProcess().connectionSuccessful();

            // Value is split on single spaces: "abc 30" gives RC_Key "abc" and reconnectTime 30; a
            // non-numeric second token sets 0, a missing one keeps the old value.
            String[] splitArray = value.split(" ");

            if(splitArray.length > 0){
                RC_Key = splitArray[0];
            }

            try {
                if(splitArray.length > 1){
                    reconnectTime = Integer.parseInt(splitArray[1]);
                }
            } catch (NumberFormatException e) {
                reconnectTime = 0;
            }
        }else if(key.compareTo("!setSEQ") == 0){
            try{
                // An unparseable sequence leaves the counter unchanged, but pinging still starts.
                rcSequence.set(Long.parseLong(value));
            } catch (NumberFormatException e) {}

            GameInstance.getSharedInstance().getPingData().start();
        }
    }
}
