/*
 * Process-wide static store of the user's saved cards, held in one mutable list that every caller
 * shares. setCards and clearCards swap the list reference, while addCard and removeCard change the
 * current list in place.
 */
package ru.zenrenix.taxophone.provider.payment.state;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.schedulers.Schedulers;

import ru.zenrenix.taxophone.provider.payment.model.SavedCard;

public class CardCache {

    private static List<SavedCard> cards = new ArrayList<>();

    public static List<SavedCard> getCards(){
        return cards;
    }

    public static SavedCard findCardById(String id){
        for(SavedCard card : cards){
            if(id.equals(card.getCardId())){
                return card;
            }
        }
        return null;
    }

    /**
     * Keeps the caller's list object itself and emits that same list, so the call can sit inside
     * an Rx chain.
     */
    public static Observable<List<SavedCard>> setCards(List<SavedCard> cards) {
        CardCache.cards = cards;
        return Observable.just(cards);
    }

    public static void addCard(SavedCard card){
        cards.add(card);
    }

    public static int getCardCount(){
        return cards.size();
    }


    /**
     * Nothing is removed until the returned Observable is subscribed. The removal then runs on the
     * io scheduler, matching by equals through List.remove, and emits true whether or not the card
     * was present.
     */
    public static Observable<Boolean> removeCard(SavedCard card) {
        return Observable.just(card)
                .subscribeOn(Schedulers.immediate())
                .observeOn(Schedulers.io())
                .map((cardToRemove) -> {
                    cards.remove(cardToRemove);
                    return true;
                });
    }

    /**
     * Installs a new empty list, so a list obtained earlier from getCards keeps its old contents.
     */
    public static void clearCards(){
        cards = new ArrayList<>();
    }

}
