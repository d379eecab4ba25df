/*
 * Contract for an extendable header or footer: it reacts to pull distance, reports its content
 * size and tracks its progress through the State stages.
 */
package com.zendarel.sharkbrowser.widget.pullextend;

public interface IExtendLayout {
    /**
     * 根据拉动距离做效果的时候可以用到
     *
     * @param distance 拉动组件的距离
     */
    void onPull(int distance);

    State getState();

    void setState(State state);

    int getContentSize();

    enum State {
        /**
         * 扩展组件处于闲置状态
         */
        NONE,

        /**
         * 拉伸距离要重置
         */
        RESET,
        // 已经超过列表高度
        beyondListHeight,
        // 开始显示列表
        startShowList,
        // 已经到达列表高度
        arrivedListHeight,
    }
}
