/*
 * French texts override members of the Messages table built with the tag "fr". Translator lists
 * this object after English and makes it the active table when the saved language or a system tag
 * is "fr" or shares that language, such as "fr-CA". Composables reading Translator.messages
 * recompose on the switch, and code reading L picks these strings up when it shows them.
 */
package com.telronix.i18n

/**
 * French texts. Only part of the interface is translated yet (navigation, common buttons, the
 * language row and the crash question asked before the window opens); the rest stays English.
 */
internal object French : Messages("fr") {
    override val commonBack = "Retour"
    override val commonCancel = "Annuler"
    override val commonClear = "Effacer"
    override val commonClose = "Fermer"
    override val commonDone = "Terminé"
    /**
     * The single ellipsis character, one glyph, as the property name's other translations would
     * use.
     */
    override val commonLoading = "Chargement…"
    override val commonOff = "Désactivé"
    override val commonOpen = "Ouvrir"
    override val commonPlay = "Lire"
    override val commonRemove = "Supprimer"
    override val commonReset = "Réinitialiser"
    override val commonResume = "Reprendre"
    override val commonRetry = "Réessayer"
    override val commonSearch = "Rechercher"
    /**
     * Same word as commonRetry; they stay separate keys, so either can be reworded alone.
     */
    override val commonTryAgain = "Réessayer"
    override val windowClose = "Fermer"
    override val windowMaximize = "Agrandir"
    override val windowMinimize = "Réduire"
    override val windowRestore = "Restaurer"
    override val browseTabHome = "Accueil"
    override val browseTabHistory = "Historique"
    override val browseTabFavourites = "Favoris"
    override val browseTabWatchLater = "À regarder plus tard"
    override val navChats = "Discussions"
    override val navDownloads = "Téléchargements"
    override val navFavourites = "Favoris"
    override val navSettings = "Réglages"
    override val settingsLanguage = "Langue"
    override val settingsLanguageAutomatic = "Automatique"
    /**
     * Like every override here, a plain string with no formatting arguments.
     */
    override val mainCrashTitle = "L'application s'est fermée de façon inattendue"
    override val mainCrashMessage = "L'application s'est arrêtée lors de son dernier démarrage. Envoyer un rapport de plantage pour qu'elle soit corrigée ?"
    override val mainCrashDetailDesktop = "Le rapport contient l'erreur, la version de l'application et le nom et la version de votre système. Aucune discussion, vidéo ni nom de fichier n'est envoyé."
    override val mainCrashAlways = "Toujours envoyer les rapports de plantage"
    override val mainCrashSend = "Envoyer"
    override val mainCrashDontSend = "Ne pas envoyer"
}
