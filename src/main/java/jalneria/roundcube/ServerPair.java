package jalneria.roundcube;

class ServerPair {
    final String first;
    final String second;
    ServerPair(String a, String b){
        first = a;
        second = b;
    }
}
