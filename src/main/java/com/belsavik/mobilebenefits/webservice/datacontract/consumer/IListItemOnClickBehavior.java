package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

/**
 * What a tap on a list item does; the screen hosts register one per ListItemOnClickBehaviorType.
 */
public interface IListItemOnClickBehavior {
    void execute(ListItem listItem);
}
