/*
 * Groups the string constants used as Blackboard keys by screen. Because subscribers and
 * publishers match keys by string equality, each value must stay distinct across all groups. The
 * ConversationList keys cover the multi-select state, the bottom bar actions and item selection
 * changes, and the other groups carry data-change and button signals for schedule, scene and
 * condition screens.
 */
package com.galrelia.smarthome.utils.blackboard;

public class Key {

    public static class ScheduleDetailFragmentBLKey {
        public static final String DATA_CHANGE = "SCHEDULE_DETAIL_FRAGMENT_BL_KEY_DATA_CHANGE";
    }

    public static class EditMultiSceneFragmentBLKey {
        public static final String DATA_CHANGE = "EDIT_MULTI_SCENE_FRAGMENT_BL_KEY_DATA_CHANGE";
    }
    public static class AddAutoConditionFragmentBLKey {
        public static final String ENABLE_ADD_BUTTON = "ADD_AUTO_CONDITION_FRAGMENT_BL_KEY_ENABLE_ADD_BUTTON";

        public static final String REMOVE_GROUP_CHILD = "ADD_AUTO_CONDITION_FRAGMENT_BL_KEY_REMOVE_GROUP_CHILD";
    }

    /**
     * <summary>
     * Blackboard keys used in conversation list.
     * </summary>
     */
    public static class ConversationList {
        /**
         * Read by BlackboardDataReader, which expects a Boolean stored under it.
         */
        public static final String IS_SELECT_ALL_ITEMS = "IS_SELECT_ALL_ITEMS";

        public static final String BOTTOM_BAR_DELETE = "BOTTOM_BAR_DELETE";

        public static final String BOTTOM_BAR_TO_PIN = "BOTTOM_BAR_TO_PIN";

        public static final String BOTTOM_BAR_TO_UN_PIN = "BOTTOM_BAR_TO_UN_PIN";

        public static final String BOTTOM_BAR_TO_MUTE = "BOTTOM_BAR_TO_MUTE";

        public static final String BOTTOM_BAR_TO_UN_MUTE = "BOTTOM_BAR_TO_UN_MUTE";

        public static final String BOTTOM_BAR_BLOCK = "BOTTOM_BAR_BLOCK";

        public static final String BOTTOM_BAR_UNBLOCK = "BOTTOM_BAR_UNBLOCK";

        public static final String CONVERSATION_LIST_BOTTOM_VIEW_VISIBILITY = "CONVERSATION_LIST_BOTTOM_VIEW_VISIBILITY";

        public static final String MULTISELECT_ACTION_MODE_ACTIONBAR_HOME = "MULTISELECT_ACTION_MODE_ACTIONBAR_HOME";

        public static final String SELECTED_ITEM_CHANGE = "SELECTED_ITEM_CHANGE";
    }

}
