package com.vallenix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;

public class LoginTest extends ClientTestBase {

    private void startOnServerList() throws Exception {
        start();
        until("Entrar", () -> view("Entrar") != null);
        tap("Entrar");
    }

    @Test
    public void serversAreChosenByGroupAndAClosedOneCannotBe() throws Exception {
        startOnServerList();
        assertTrue(screen(), screen().contains("Valle 1\n42 %\nValle 2\nCerrado"));
        assertTrue(events().contains("command 9 0 0"));
        assertFalse(tap("Valle 2"));
        assertTrue(events().isEmpty());

        tap("Frontera");
        assertEquals(List.of("command 9 1 0"), events());
        assertTrue(screen(), screen().contains("Servidores PvP\nFrontera 1\nLleno"));
        tap("Frontera 1");
        assertEquals(List.of("command 5 1 0"), events());
        until("login form", () -> view("Usuario") != null);
        assertTrue(screen(), screen().startsWith("Frontera 1"));

        tap("Volver");
        assertEquals(List.of("command 7 0 0"), events());
        until("server list", () -> view("Salir del juego") != null);
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of("command 8 0 0"), events());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginSendsBothFieldsAndAnEmptyOneTakesTheFocus() throws Exception {
        startOnServerList();
        tap("Valle 1");
        until("login form", () -> view("Usuario") != null);
        final EditText user = (EditText) view("Usuario");
        final EditText password = (EditText) view("Contraseña");
        events();
        tap("Entrar");
        assertTrue(user.isFocused());
        user.setText("jugador12345");
        assertEquals("jugador123", user.getText().toString());
        tap("Entrar");
        assertTrue(password.isFocused());
        assertTrue(events().isEmpty());

        password.setText("clave");
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(List.of("login jugador123 clave"), events());
        Launch.run(200);
        assertTrue(ShadowGame.inGame);
        assertEquals(null, view("Usuario"));
    }
}
