/*
 * Drives the privacy confirmation and privacy statement forms as children of the bank card list
 * and checks what they show, the sign rows they write to hspp_privacysign, and the operations they
 * hand back to the list. Each test starts from seeded data with one saved statement and an open
 * list. show() opens a form with a fixed name and body plus the given statement id and signed
 * flag, then returns the new child view. Assertions on passed-up operations read the list, which
 * sits at the root of each chain of forms.
 */
package kd.swc.hspp.formplugin.web.perbankcard;

import static kd.swc.hspp.formplugin.web.perbankcard.BankCardFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Html;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 已废弃但仍提供的隐私确认（hspp_privacybounced）与隐私声明（hspp_privacystatement）
 */
class PrivacyTest {

    /**
     * Reads and counts sign rows; the tests expect one row for each successful agree and none for
     * a failed agree or a disagree.
     */
    private static final SWCDataServiceHelper SIGNS = new SWCDataServiceHelper("hspp_privacysign");

    /**
     * Id of the statement saved in setUp; forms opened with it are expected to sign successfully.
     */
    private long privacy;

    /**
     * Parent of the shown forms; operations that child forms pass up are recorded on it.
     */
    private FormView list;

    @BeforeEach
    void setUp() {
        seed();
        privacy = save("hspp_privacystatement", null, "name", "银行卡隐私声明").getLong("id");
        list = open(LIST);
    }

    /**
     * Returns the parent's last child, taken to be the form just shown. The name is longer than
     * the confirmation displays, so it exercises the cut. signed is passed as given, so null
     * leaves issigned null rather than false.
     */
    private static FormView show(FormView parent, String formId, Object privacyId, Boolean signed) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("privacyname", "薪资自助服务银行卡隐私保护声明（2024版）");
        parameter.setCustomParam("privacydetail", "<p>声明正文</p>");
        parameter.setCustomParam("privacyid", privacyId);
        parameter.setCustomParam("issigned", signed);
        parent.showForm(parameter);
        return parent.getLastChild();
    }

    @Test
    void confirmationShowsTheCutNameOpensTheStatementSignsAndPassesDisagree() {
        FormView bounced = show(list, "hspp_privacybounced", privacy, null);
        // The 22-character name is expected to be cut to its first 15 characters followed by
        // "...".
        assertTrue(bounced.<Html>getControl("htmlap").getContent().contains(">薪资自助服务银行卡隐私保护声明...</span>"));
        // Opening the statement from the confirmation shows the body unchanged, with the OK button
        // and no back button.
        bounced.invokeOperation("openprivacydetail");
        FormView statement = bounced.getLastChild();
        assertEquals("<p>声明正文</p>", statement.<Html>getControl("htmlap").getContent());
        assertTrue(statement.isVisible("btnok"));
        assertFalse(statement.isVisible("btnback"));

        // Agreeing writes a sign row carrying the statement id.
        bounced.invokeOperation("donothing_agree");
        assertEquals(privacy, SIGNS.query("id", null)[0].getLong("privacyid"));
        // Disagree is passed up to the list as its latest operation, and the list must also have
        // recorded a refresh.
        bounced.invokeOperation("donothing_disagree");
        assertEquals("donothing_disagree", list.getOperations().get(list.getOperations().size() - 1));
        assertTrue(list.getOperations().contains("donothing_refresh"));

        // An id other than the saved statement's must make agree fail with an error message and
        // leave only the one row signed above.
        bounced = show(list, "hspp_privacybounced", 999L, null);
        bounced.invokeOperation("donothing_agree");
        assertEquals("error: 签署失败，请稍后再试。", bounced.getMessages().get(0));
        assertEquals(1, SIGNS.count(null));
    }

    @Test
    void statementSignsAndShowsTheCardListOrReachesTheCardViewOnDisagree() {
        // Opened under a confirmation with signed false, the statement passes disagree up the
        // chain to the list and closes itself.
        FormView statement = show(show(list, "hspp_privacybounced", privacy, null), "hspp_privacystatement", privacy, false);
        statement.invokeOperation("donothing_disagree");
        assertTrue(list.getOperations().contains("donothing_disagree"));
        assertTrue(statement.isClosed());

        // Opened directly with signed true, it shows the back button. Agree writes the only sign
        // row, since disagree wrote none, and opens the card list replacing the home page.
        statement = show(list, "hspp_privacystatement", privacy, true);
        assertTrue(statement.isVisible("btnback"));
        statement.invokeOperation("donothing_agree");
        assertEquals(1, SIGNS.count(null));
        assertEquals(LIST, statement.getLastChild().getEntityId());
        assertEquals(ShowType.ReplaceHomePage, statement.getLastChild().getFormShowParameter().getOpenStyle().getShowType());
    }
}
