package jalneria.roundcube;

class IdentityPair {
    final String first;
    final String second;
    IdentityPair(String a, String b){
        first = a;
        second = b;
    }

}
