package dbs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class LauncherTest {
    @Test
    void previewWindowOpensAndPlayOnlyExplains() throws Exception {
        var labels = new AtomicReference<List<String>>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                var launcher = new Launcher(null, null);
                launcher.setVisible(true);
                find(launcher, AbstractButton.class).stream().filter(button -> button.getClass().getSimpleName().equals("PlayButton"))
                        .findFirst().orElseThrow().doClick();
                labels.set(find(launcher, JLabel.class).stream().map(JLabel::getText).toList());
                launcher.dispose();
            } catch (Exception failure) {
                throw new AssertionError(failure);
            }
        });
        assertTrue(labels.get().stream().anyMatch(text -> text != null && text.contains("Aperçu · Le jeu sera disponible après publication.")), labels.get().toString());
    }

    static <T> List<T> find(Component root, Class<T> type) {
        var found = new ArrayList<T>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof Container container) for (var child : container.getComponents()) found.addAll(find(child, type));
        return found;
    }
}
