/*
 * Tests of the in-game overlays: each sets ShadowGame's requests or flags, lets Launch.run advance
 * the looper and other threads, then checks the views shown and the native calls that events()
 * returns. The chat, the move list and the game menu are covered, with the back key closing an
 * overlay or stepping up one level.
 */
package com.vallenix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;

public class OverlaysTest extends ClientTestBase {

    /**
     * Only the key-up of back is dispatched, and the 200 ms run gives the overlay time to react.
     */
    private void back() throws Exception {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Launch.run(200);
    }

    @Test
    public void chatSendsAWhisperAndShowsTheLine() throws Exception {
        startInGame();
        ShadowGame.user = "ana";
        ShadowGame.chatRequest = true;
        Launch.run(200);
        assertEquals(List.of("chatOpen true"), events());
        final EditText text = (EditText) view("Mensaje");
        assertTrue(text.isFocused());
        // An empty message sends nothing, and a whisper without a recipient moves focus to
        // Destinatario instead of sending.
        tap("Enviar");
        tap("Susurro");
        text.setText("hola");
        tap("Enviar");
        assertTrue(view("Destinatario").isFocused());
        ((EditText) view("Destinatario")).setText("bob");
        text.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
        Launch.run(200);
        assertEquals(List.of("chat 4 bob hola"), events());
        assertEquals("", text.getText().toString());
        // ShadowGame stores each sent line as user, then ': ', then the text, which gives 'ana:
        // hola'.
        assertNotNull(view("ana: hola"));
        back();
        assertEquals(List.of("chatOpen false"), events());
        assertNull(view("Mensaje"));
    }

    @Test
    public void chatOffersGensOnlyWithItsFlagAndClosesOutOfGame() throws Exception {
        startInGame();
        // With 0x200 cleared from touchFlags, no Gens entry may appear.
        ShadowGame.touchFlags &= ~0x200;
        ShadowGame.chatRequest = true;
        Launch.run(200);
        assertNull(view("Gens"));
        // Leaving the game closes the open chat, and a chat request made later, out of game, opens
        // nothing.
        ShadowGame.inGame = false;
        Launch.run(200);
        assertEquals(List.of("chatOpen true", "chatOpen false"), events());
        ShadowGame.chatRequest = true;
        Launch.run(200);
        assertTrue(events().isEmpty());
    }

    @Test
    public void moveListShowsItsMapsAndMovesOnlyToAllowedOnes() throws Exception {
        ShadowGame.moveOpen = true;
        // While 0x10 is cleared the list stays hidden, even though moveOpen is set.
        ShadowGame.touchFlags &= ~0x10;
        startInGame();
        assertNull(view("Movelist"));
        ShadowGame.touchFlags |= 0x10;
        Launch.run(200);
        assertTrue(screen(), screen().contains("Bosque\nNv 10  ·  2000 zen\nDesierto"));
        // Drops the earlier events so that the next check sees only what the taps send.
        events();
        // Desierto's last field in ShadowGame.moveList is 0, so its tap fails, while Bosque, with
        // id 1, sends command 21 1 0.
        assertFalse(tap("Desierto"));
        assertTrue(tap("Bosque"));
        assertEquals(List.of("command 21 1 0"), events());
        assertNull(view("Movelist"));

        ShadowGame.reset();
        ShadowGame.moveOpen = ShadowGame.inGame = true;
        Launch.run(200);
        // Back on an open list sends command 22 0 0 and closes it.
        back();
        assertEquals(List.of("command 22 0 0"), events());
        assertNull(view("Movelist"));
    }

    @Test
    public void menuOpensStepsRunsEntriesAndGoesBackUp() throws Exception {
        startInGame();
        ShadowGame.menuRequest = true;
        Launch.run(200);
        assertTrue(screen(), screen().contains("Menú del juego\nOpciones\nAyuda"));
        tap("Opciones");
        assertTrue(screen(), screen().contains("Opciones\nSonido\nMúsica"));
        tap("Música");
        // Música, with id 4 under step 1 of ShadowGame.MENU, sends command 10 1 4 and leaves the
        // menu open.
        assertEquals(List.of("command 10 1 4"), events());
        assertNotNull(view("Sonido"));
        back();
        assertNotNull(view("Menú del juego"));
        back();
        assertNull(view("Ayuda"));
    }
}
