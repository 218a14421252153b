/*
 * Reads the global select-all flag and treats an absent value as false; a stored value must be a
 * Boolean, or the cast throws.
 */
package com.galrelia.smarthome.utils.blackboard;

public class BlackboardDataReader {

    public static boolean isConversationListSelectedAll() {
        Object o = Blackboard.getGlobalInstance().read(Key.ConversationList.IS_SELECT_ALL_ITEMS);
        Boolean isAll = (o == null) ? false : (Boolean) o;
        return isAll;
    }
}
