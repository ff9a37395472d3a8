package com.dalvifen.dictbox;

/**
 * Callback that receives a result string together with a numeric coefficient.
 */
interface ScoreListener {
    void onScore(String result, double coeff);
}
