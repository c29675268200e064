package jalneria.roundcube;

class MailPair {
    final String first;
    final String second;
    MailPair(String a, String b){
        first = a;
        second = b;
    }
}
