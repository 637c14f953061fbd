/*
 * Carries the user's debit cards, each a DebitCardDto, together with an analytics screen name.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.debitcard;

import java.io.Serializable;
import java.util.List;

/**
 * The user's debit cards.
 */
public class DebitCardCollectionDto implements Serializable {
    public String analyticsScreenName;
    public List<DebitCardDto> debitCards;
}
