// Stand-in for the host's Brigadier library: a sorted set of completions for one span of the input.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());

    private final StringRange range;
    private final List<Suggestion> suggestions;

    public Suggestions(StringRange range, List<Suggestion> suggestions) {
        this.range = range;
        this.suggestions = suggestions;
    }

    public StringRange getRange() { return range; }
    public List<Suggestion> getList() { return suggestions; }
    public boolean isEmpty() { return suggestions.isEmpty(); }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    /** One entry per distinct text, sorted case-insensitively, spanning all their ranges. */
    public static Suggestions create(String command, Collection<Suggestion> list) {
        if (list.isEmpty()) return EMPTY;
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        for (Suggestion s : list) {
            start = Math.min(start, s.getRange().getStart());
            end = Math.max(end, s.getRange().getEnd());
        }
        StringRange range = new StringRange(start, end);
        Map<String, Suggestion> byText = new LinkedHashMap<>();
        for (Suggestion s : list) {
            // Each text is moved onto the wide range unchanged. Brigadier instead expands the text
            // with the command's characters between the wide range and its own span, so
            // suggestions over mixed spans apply differently here.
            byText.putIfAbsent(s.getText(), new Suggestion(range, s.getText()));
        }
        List<Suggestion> sorted = new ArrayList<>(byText.values());
        sorted.sort(Comparator.comparing((Suggestion s) -> s.getText().toLowerCase(Locale.ROOT))
            .thenComparing(Suggestion::getText));
        return new Suggestions(range, List.copyOf(sorted));
    }

    public static Suggestions merge(String command, Collection<Suggestions> input) {
        List<Suggestion> all = new ArrayList<>();
        for (Suggestions s : input) all.addAll(s.getList());
        return create(command, all);
    }

    @Override
    public String toString() {
        return "Suggestions" + suggestions;
    }
}
