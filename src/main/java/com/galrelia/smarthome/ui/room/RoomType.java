/*
 * Names the two room row kinds, the same names RoomAdapter's int view types use.
 */
package com.galrelia.smarthome.ui.room;

public enum RoomType {
    TYPE_NORMAL,
    TYPE_ADD
}
