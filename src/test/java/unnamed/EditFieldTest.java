package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EditFieldTest {
    private static final int PASSWORD = 1, EDITABLE = 8, NUMERIC = 64, ZERO_PADDED = 128, CURSOR = 4096;

    private static EditField inMenu(EditField field) {
        ActionMenu menu = new ActionMenu(240, 320, new Fixture().canvas());
        menu.addChild(field);
        menu.select(true);
        return field;
    }

    private static void type(EditField field, String digits) {
        for (int i = 0; i < digits.length(); i++) {
            field.onKeyPress(digits.charAt(i));
        }
    }

    @Test
    public void insertsDigitsAtTheCursorDeletesAndReplacesAFullField() {
        EditField field = inMenu(Fixture.field(EDITABLE | CURSOR, "", 3, 0, 0));
        type(field, "123");
        assertEquals("123", field.value);
        // a full field selects its content, so the next digit replaces it
        type(field, "45");
        assertEquals("45", field.value);
        assertTrue(field.onKeyPress(-8));
        assertEquals("4", field.value);
        assertFalse(field.onKeyPress('a'));
    }

    @Test
    public void masksPasswordsAndLeavesThemOutOfTheLayoutReport() {
        EditField field = inMenu(Fixture.field(PASSWORD | EDITABLE | CURSOR, "", 8, 0, 0));
        type(field, "12");
        assertEquals("**", field.getText());
        ObjectList texts = new ObjectList();
        field.layout(texts, new IntList(), false);
        field.layout(texts, null, true);
        assertEquals("", texts.get(0));
        assertEquals("12", texts.get(1));
    }

    @Test
    public void clampsNumbersAndPadsWithZerosWhenLeft() {
        EditField field = inMenu(Fixture.field(EDITABLE | NUMERIC | ZERO_PADDED, "", 4, 500, 10));
        type(field, "7");
        field.select(false);
        assertEquals("0010", field.value);
        // a masked value is clamped by its digits, a number past an int by the maximum
        field = inMenu(Fixture.field(PASSWORD | EDITABLE | NUMERIC, "", 4, 500, 10));
        type(field, "12");
        field.select(false);
        assertEquals("12", field.value);
        field = inMenu(Fixture.field(EDITABLE | NUMERIC, "", 12, 500, 10));
        type(field, "123456789012");
        field.select(false);
        assertEquals("500", field.value);
    }
}
