// Stand-in for the PatternLocker library's listener (com.github.ihsg.patternlocker), which no
// registry here serves. Written from GestureSetAct's calls.
package com.github.ihsg.patternlocker;

import java.util.List;

public interface OnPatternChangeListener {
    void onStart(PatternLockerView view);

    void onChange(PatternLockerView view, List<Integer> hitList);

    void onComplete(PatternLockerView view, List<Integer> hitList);

    void onClear(PatternLockerView view);
}
