// Stand-in for the host platform's card entry: a grid shown as cards.
package kd.bos.form.cardentry;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    private int selectedCard = -1;
    private final Map<Integer, Object> customProperties = new TreeMap<>();

    public CardEntry(String key, IFormView view) {
        super(key, view);
    }

    public String getEntryKey() {
        return key;
    }

    public void selectCard(int row) {
        selectedCard = row;
    }

    public int getSelectedCard() {
        return selectedCard;
    }

    /**
     * This stub ignores the entry key and only keeps the properties by row; the platform sends
     * them on to the client.
     */
    public void setCustomProperties(String entryKey, int row, Map<String, ?> properties) {
        customProperties.put(row, properties);
    }

    public Map<Integer, Object> getCustomProperties() {
        return customProperties;
    }
}
