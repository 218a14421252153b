/*
 * Lets a view hand out its Blackboard.
 */
package com.galrelia.smarthome.utils.blackboard;

public interface IView {
    Blackboard getBlackBoard();
}
