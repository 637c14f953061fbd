/*
 * Tests ResourceQuery lookups and ResourceHelper's wiring on hand-built screens. Item and
 * single-list lookups match content exactly, while getLists also takes lists whose content adds an
 * id suffix such as "_12". Every lookup returns null, false or an empty list when parts of the
 * screen are null or missing. Click behaviours come from an explicit server type or are inferred
 * from the item's uri, content types or message. Validation reasons are mapped onto inputs by
 * content, and a submit action with an input makes the screen a form.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Action;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.IListItemOnClickBehavior;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Line;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItemInput;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItemMessage;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItemOnClickBehaviorType;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.OnFocusChangeListenerType;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.TextFieldInput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies android.view.View, which the focus listeners need.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceLookupTest {

    /**
     * Gives each line the value name + "-value", so a result shows which line it came from:
     * "twelve" reads back as "twelve-value". Adding to item.lines relies on a new ListItem already
     * holding a list.
     */
    private static ListItem item(String content, String uri, String... lineNames) {
        ListItem item = new ListItem();
        item.content = content;
        item.uri = uri;
        for (String name : lineNames) {
            Line line = new Line(name);
            line.value = name + "-value";
            item.lines.add(line);
        }
        return item;
    }

    /**
     * Uses a mutable list because removeListItem edits it in place.
     */
    private static ScreenList list(String content, ListItem... items) {
        ScreenList list = new ScreenList();
        list.content = content;
        list.listItems = new ArrayList<>(Arrays.asList(items));
        return list;
    }

    private static Screen screen(ScreenList... lists) {
        Screen screen = new Screen();
        screen.lists = new ArrayList<>(Arrays.asList(lists));
        return screen;
    }

    @Test
    public void itemAndListLookupsMatchExactlyAndGetListsAlsoTakesIdSuffixes() {
        // "FundText_12" and "FundText_1" share a prefix, so a lookup for "FundText_1" returning
        // fund1 proves whole-content matching.
        ListItem fund12 = item("FundText_12", null, "twelve");
        ListItem fund1 = item("FundText_1", null, "one");
        ScreenList first = list("InvestmentsTransferToFund_12", fund12);
        ScreenList second = list("InvestmentsTransferToFund_1", fund1);
        Screen screen = screen(list("InvestmentsTransferToFundHeader"), first, second);

        assertSame(fund1, ResourceQuery.getFirstListItem("FundText_1", screen));
        // A bare prefix matches no item.
        assertNull(ResourceQuery.getFirstListItem("FundText", screen));
        // getFirstList also needs the full content, suffix included.
        assertNull(ResourceQuery.getFirstList("InvestmentsTransferToFund", screen));
        assertSame(second, ResourceQuery.getFirstList("InvestmentsTransferToFund_1", screen));
        // Finds the "_12" and "_1" lists in screen order but not the "Header" list, even though
        // that one starts with the same text.
        assertEquals(Arrays.asList(first, second), ResourceQuery.getLists("InvestmentsTransferToFund", screen));
        // This overload searches one list rather than the whole screen.
        assertEquals("one", ResourceQuery.getFirstListItemFirstLineName("FundText_1", second));
        assertEquals("twelve-value", ResourceQuery.getFirstListItemFirstLineValue("FundText_12", screen));
        // Returns the list that holds the item, not the item itself.
        assertSame(second, ResourceQuery.getFirstListContainingListItem("FundText_1", screen.lists));

        // Removes by exact content, which empties the one-item list.
        ResourceQuery.removeListItem("FundText_1", second.listItems);
        assertTrue(second.listItems.isEmpty());
    }

    @Test
    public void lookupsTolerateNullAndMissingParts() {
        Screen empty = new Screen();
        ListItem noLines = item("X", null);
        // Sets lines to null so the line lookups must cope with an absent list, not just an empty
        // one.
        noLines.lines = null;

        // The casts pick the Screen and ScreenList overloads, each given null.
        assertNull(ResourceQuery.getFirstListItem("X", (Screen) null));
        assertNull(ResourceQuery.getFirstListItem("X", (ScreenList) null));
        assertNull(ResourceQuery.getFirstList("X", empty));
        assertTrue(ResourceQuery.getLists("X", (Screen) null).isEmpty());
        assertTrue(ResourceQuery.getListItems("X", empty).isEmpty());
        assertNull(ResourceQuery.getFirstLineName(null));
        assertNull(ResourceQuery.getFirstLineValue(noLines));
        assertNull(ResourceQuery.getFirstLineByName(noLines, "Label"));
        assertNull(ResourceQuery.getFirstListItemFirstLineName("X", screen(list("L", noLines))));
        assertNull(ResourceQuery.getMenuItemUri(null, "Help"));
        // A null screen counts as not logging out on back and not submittable.
        assertFalse(ResourceQuery.getShouldScreenLogoutOnBackPressed(null));
        assertFalse(ResourceHelper.getIsScreenSubmittableAsForm(null));
        // A screen with no actions yields no submit action.
        assertNull(ResourceHelper.getFirstSubmitAction(empty));
    }

    @Test
    public void behavioursComeFromTheServerTypeOrTheItemsData() {
        // Each behaviour is a distinct lambda, so assertSame shows exactly which map entry an item
        // received.
        IListItemOnClickBehavior next = i -> { };
        IListItemOnClickBehavior download = i -> { };
        IListItemOnClickBehavior mail = i -> { };
        IListItemOnClickBehavior message = i -> { };
        IListItemOnClickBehavior post = i -> { };
        Map<ListItemOnClickBehaviorType, IListItemOnClickBehavior> behaviors = new EnumMap<>(ListItemOnClickBehaviorType.class);
        behaviors.put(ListItemOnClickBehaviorType.NextPage, next);
        behaviors.put(ListItemOnClickBehaviorType.DownloadFile, download);
        behaviors.put(ListItemOnClickBehaviorType.MailTo, mail);
        behaviors.put(ListItemOnClickBehaviorType.ShowMessage, message);
        behaviors.put(ListItemOnClickBehaviorType.PostToUri, post);
        View.OnFocusChangeListener focus = (v, hasFocus) -> { };

        // A plain uri with no content types resolves to NextPage.
        ListItem nextPage = item("NextPage", "/screens/page2");
        ListItem pdf = item("Statement", "/files/1", "Statement");
        // A PDF content type on the uri resolves to DownloadFile.
        pdf.uriContentTypes = Collections.singletonList(contentType("application/pdf"));
        ListItem screenLink = item("Claims", "/screens/claims");
        // Its content type equals the screen media type passed to setListsBehaviors, and such an
        // item gets no click behaviour.
        screenLink.uriContentTypes = Collections.singletonList(contentType("application/vnd.lh1.screen+json"));
        // A mailto: uri resolves to MailTo.
        ListItem email = item("Email", "mailto:help@example.com");
        ListItem info = item("Info", null);
        // An item with a message and no uri resolves to ShowMessage.
        info.listItemMessage = new ListItemMessage();
        ListItem delete = item("Delete", "/expenses/1/remove");
        // The explicit server type wins over inference, and the focus type selects the matching
        // listener from the focus map.
        delete.onClickBehaviorType = ListItemOnClickBehaviorType.PostToUri;
        delete.onFocusChangeListenerType = OnFocusChangeListenerType.ClaimOptionsDescriptionTextField;
        List<ScreenList> lists = Collections.singletonList(list("L", nextPage, pdf, screenLink, email, info, delete));

        ResourceHelper.setListsBehaviors(lists, behaviors,
                Collections.singletonMap(OnFocusChangeListenerType.ClaimOptionsDescriptionTextField, focus),
                "application/vnd.lh1.screen+json");

        assertSame(next, nextPage.onClickBehavior);
        assertSame(download, pdf.onClickBehavior);
        assertNull(screenLink.onClickBehavior);
        assertSame(mail, email.onClickBehavior);
        assertSame(message, info.onClickBehavior);
        assertSame(post, delete.onClickBehavior);
        assertSame(focus, delete.onFocusChangeListener);

        // Turns the row into a loading row: its first line shows the text and its click behaviour
        // is cleared.
        ResourceHelper.convertToNextPageLoadingListItem(nextPage, "Loading…");
        assertEquals("Loading…", ResourceQuery.getFirstLineName(nextPage));
        assertNull(nextPage.onClickBehavior);
    }

    @Test
    public void serverReasonsMarkTheNamedInputsAndSubmitActionMakesAForm() {
        ListItem amount = item("Amount", null);
        amount.input = new ListItemInput();
        amount.input.textField = new TextFieldInput();
        Screen screen = screen(list("Form", amount));
        Action dismiss = new Action();
        dismiss.type = "Dismiss";
        Action submit = new Action();
        submit.type = Action.TYPE_SUBMIT;
        screen.actions = Arrays.asList(dismiss, submit);

        // Reasons are keyed by item content, so "Amount" reaches the text field and surfaces as
        // the screen's validation message.
        ResourceHelper.setValidationFailureReasons(screen, Collections.singletonMap("Amount", "Too high"));
        assertEquals("Too high", screen.getInputValidationErrorMessage());
        // Skips the Dismiss action that comes first and returns the Submit one.
        assertSame(submit, ResourceHelper.getFirstSubmitAction(screen));
        assertTrue(ResourceHelper.getIsScreenSubmittableAsForm(screen));
    }

    private static ListItem.UriContentType contentType(String mediaType) {
        ListItem.UriContentType type = new ListItem.UriContentType();
        type.mediaType = mediaType;
        return type;
    }
}
