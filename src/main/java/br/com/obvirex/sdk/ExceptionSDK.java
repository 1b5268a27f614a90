/*
 * Carries a numeric failure code and turns it into a user-facing message when getMessage is
 * called.
 */
package br.com.obvirex.sdk;

/**
 * An SDK failure identified by its code, with a message for each code.
 */
public class ExceptionSDK extends Exception {

    /**
     * Only code 2 has a named constant; the other codes are written as literals.
     */
    public static final int CODE_DATABASE = 2;

    private int code;

    public ExceptionSDK(int code) {
        this.code = code;
    }

    @Override
    public String getMessage() {
        switch (code) {
            case 1:
                return "Resposta inválida do servidor";
            case CODE_DATABASE:
                return "Erro no banco de dados";
            case 3:
                return "Não foi possível abrir a edição";
            case 4:
                return "Edição não encontrada";
            case 5:
                return "Dados da edição incompletos";
            case 8:
                return "Edição não armazenada no dispositivo";
            // Codes without a case, such as 6, fall back to a generic text that holds the number,
            // here "Erro 6".
            default:
                return "Erro " + code;
        }
    }
}
